/*
 * Base for task workers: it holds the TaskSignal and TaskRun that subclasses use in doWork.
 * reportProgress passes progress to the run unless it has been switched off, and it logs update
 * failures instead of throwing them, so progress reporting never stops a worker. stopFlag is
 * static and shared by every worker in the JVM.
 */
package com.dalralin.backup.server.task.worker;

import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.backup.server.om.TaskRun;
import com.dalralin.backup.server.task.TaskSignal;
import com.dalralin.util.ServerException;

import org.apache.log4j.Logger;

public abstract class TaskWorker
{
  protected TaskSignal signal;
  protected TaskRun run;
  /**
   * Read at the start of GetPartitionsListWorker.doWork, where a nonzero value cuts its loops
   * short.
   */
  public static int stopFlag;
  private boolean reportProgress = true;
  private static Logger log;
  private static final String errorMessage;

  public TaskWorker(TaskSignal signal, TaskRun run)
  {
    this.signal = signal;
    this.run = run;
  }

  public abstract void doWork()
    throws ServerException, InterruptedException;

  public void setReportProgress(boolean reportProgress)
  {
    this.reportProgress = reportProgress;
  }

  protected void reportProgress(int progress)
  {
    // With reporting switched off, progress calls return without touching the run.
    if (!this.reportProgress)
      return;
    try {
      // Both update failures are logged with errorMessage and swallowed.
      this.run.updateProgress(progress);
    } catch (OMException e) {
      log.error(errorMessage, e);
    } catch (OMNotFoundException e) {
      log.error(errorMessage, e);
    }
  }

  static
  {
    // Decodes the obfuscated message text.
    char[] chars = "".toCharArray();
    int xorIdx = 0;
    if (chars.length > 0) do
    {
      // Each character is XORed with one of five keys chosen by its position mod 5.
      char c = chars[xorIdx];
      switch (xorIdx % 5)
      {
      case 0:
        c = (char)(c ^ 0x54);
        break;
      case 1:
        c = (char)(c ^ 0x50);
        break;
      case 2:
        c = (char)(c ^ 0x3B);
        break;
      case 3:
        c = (char)(c ^ 0x3F);
        break;
      default:
        c = (char)(c ^ 0x3E);
      }

      chars[xorIdx] = c;
      xorIdx++;
    } while (xorIdx < chars.length);
    errorMessage = new String(chars).intern();

    log = Logger.getLogger(TaskWorker.class.getName());
  }
}
