/*
 * Formats a task-run report as plain text and sets it as the body of a commons-mail Email. The
 * start, end and task-list hooks return empty strings, so the text consists only of the summary
 * block, one tab-separated line per task and the log-message blocks, each closed with the
 * separator from getNewLine. Fixed labels come from stringTable, which the static block builds
 * once when the class loads. copyEmailReportMsgToEmail only stores text it is given and calls none
 * of the format methods itself.
 */
package com.dalralin.backup.server.task.util;

import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.TaskLogMsg;
import com.dalralin.backup.server.om.TaskRun;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.mail.Email;
import org.apache.commons.mail.EmailException;

public class PlainTextEmailReportMsg
  implements EmailReportMsg
{
  /**
   * Line separator used by every format method through getNewLine; it is set once in the static
   * block.
   */
  protected static final String CRLF;
  private Email email;
  /**
   * Eight label strings addressed by position (0 to 7) from the format methods, so their order in
   * the static block matters.
   */
  private static final String[] stringTable;

  public PlainTextEmailReportMsg(Email email)
  {
    this.email = email;
  }

  @Override
  public void copyEmailReportMsgToEmail(String mailText)
    throws EmailException
  {
    // Replaces the message body with the given text; an EmailException from commons-mail passes
    // straight to the caller.
    this.email.setMsg(mailText);
  }

  @Override
  public String getEndMsgString() {
    return "";
  }

  @Override
  public String getEndTaskListString() {
    return "";
  }

  @Override
  public String getStartMsgString() {
    return "";
  }

  @Override
  public String getNewLine() {
    return CRLF;
  }

  @Override
  public String getReportSummaryString(long numTasks, HashMap stats, int[] states)
  {
	  // Read once per call; if set, only the first entry of states is written.
	  boolean stop = CPUserDir.stopFlag;
    StringBuffer b = new StringBuffer();
    String runState = null;

    b.append(stringTable[6]);
    b.append(getNewLine());
    b.append("\t");
    // A title line comes first, then one tab-indented line holding the total and every per-state
    // count.
    b.append(stringTable[5] + numTasks + stringTable[3]);
    for (int state : states) {
      runState = StringUtils.capitalize(TaskRun.runStateToString(state));
      // Counts are looked up by boxed state code, and a state with no entry prints as "null"
      // through string concatenation; for states {2, 5} with stats {2=3}, state 2 shows 3 and
      // state 5 shows null.
      b.append(runState + stringTable[4] + stats.get(Integer.valueOf(state)) + stringTable[3]);
      if (stop) break;
    }
    // The first separator ends the counts line and the next two leave two blank lines after the
    // summary.
    b.append(getNewLine());
    b.append(getNewLine());
    b.append(getNewLine());
    return b.toString();
  }

  @Override
  public String getStartTaskListString() {
    return "";
  }

  @Override
  public String taskLogMessagesToString(Collection messages)
  {
	  boolean stop = CPUserDir.stopFlag;
    StringBuffer b = new StringBuffer();
    // A null or empty collection skips the loop, so the result is a single separator.
    if ((messages != null) && (!messages.isEmpty())) {
      Iterator i = null;
      TaskLogMsg msg = null;
      i = messages.iterator();

      while (i.hasNext()) {
        // Every element must be a TaskLogMsg; any other type throws ClassCastException here.
        msg = (TaskLogMsg)i.next();
        b.append(stringTable[1]);
        // StringUtils.capitalize upper-cases only the first character, so "warn" becomes "Warn".
        b.append(StringUtils.capitalize(msg.getLevel().toString()));
        b.append(stringTable[0]);
        b.append(msg.getMsg());
        b.append(getNewLine());
        if (stop)
          break;
      }
    }
    b.append(getNewLine());

    return b.toString();
  }

  @Override
  public String taskRunToString(TaskRun task)
  {
	  boolean stop = CPUserDir.stopFlag;
    String newLine = getNewLine();
    StringBuffer b1 = new StringBuffer();

    // Columns, separated by tabs: run state, host, task name, start time, end time, then a
    // trailing tab and the separator.
    b1.append(StringUtils.capitalize(task.getRunStateString()));
    b1.append("\t");

    // The host name is looked up only when a host ID is set; if the lookup throws OMException the
    // raw host ID is written instead.
    if (task.getHostID() != null) {
      try {
        b1.append(task.getHost().getHostName());
      } catch (OMException e) {
        b1.append("").append(task.getHostID()).append("");
        if (stop)
          b1.append("");
      }
    } else {
      b1.append("");
    }

    b1.append("\t");
    b1.append(task.getTaskName());
    b1.append("\t");
    b1.append(task.getTimeStarted());
    b1.append("\t");
    // A run with no end time shows the label stringTable[2] rather than null.
    if (task.getTimeEnded() == null) {
      b1.append(stringTable[2]);
      if (stop)
        b1.append(task.getTimeEnded());
    }
    else
    {
      b1.append(task.getTimeEnded());
    }
    b1.append("\t");
    b1.append(newLine);
    return b1.toString();
  }

  @Override
  public String getErrorGettingTaskLogMessagesString()
  {
    return stringTable[7] + getNewLine();
  }

  // Decodes an obfuscated string constant.
  private static String decode(String text)
  {
    // Each character is XORed with one of five keys picked by its position mod 5, so positions 0
    // and 5 share a key; interning makes equal results share one instance.
    char[] chars = text.toCharArray();
    if (chars.length == 0) return "";
    int xorIdx = 0;
    do
    {
      char c = chars[xorIdx];
      switch (xorIdx % 5) {
      case 0:
        c = (char)(c ^ 0x10);
        break;
      case 1:
        c = (char)(c ^ 0x4B);
        break;
      case 2:
        c = (char)(c ^ 0x5E);
        break;
      case 3:
        c = (char)(c ^ 0x2A);
        break;
      default:
        c = (char)(c ^ 0x20);
      }
      chars[xorIdx] = c;
      xorIdx++;
    } while (xorIdx < chars.length);
    return new String(chars).intern();
  }

  static
  {
    CRLF = decode("");
    // Built once at class load; the methods read entries by fixed index, so inserting or
    // reordering entries shifts every label.
    String[] arrayOfString = new String[8];
    arrayOfString[0] = decode("");
    arrayOfString[1] = decode("");
    arrayOfString[2] = decode("");
    arrayOfString[3] = decode("");
    arrayOfString[4] = decode("");
    arrayOfString[5] = decode("");
    arrayOfString[6] = decode("");
    arrayOfString[7] = decode("");
    stringTable = arrayOfString;
  }
}
