/*
 * Supplies each web screen's per-request setup and checks. prepare stores the BackupRequest and
 * rejects a request with no user, or with a CP user on a screen that does not allow one. It then
 * copies the request's errors, parameters, session parameters and Velocity context into fields and
 * puts a date format into that context. handle casts the incoming WebRequest and calls the
 * abstract process that subclasses implement. checkErrors and checkTransactionId turn recorded
 * form errors or an invalid transaction into exceptions, and recycle clears the per-request
 * fields.
 */
package com.dalralin.backup.server.web.base;

import com.dalralin.backup.server.om.User;
import com.dalralin.backup.server.web.BackupRequest;
import com.dalralin.backup.server.web.ScreenHandler;
import com.dalralin.backup.server.web.callbacks.ScreenBase;
import com.dalralin.util.DateFormats;
import com.dalralin.util.web.InvalidTransIDException;
import com.dalralin.util.web.InvalidUserException;
import com.dalralin.util.web.WebComponent;
import com.dalralin.util.web.WebRequest;
import com.dalralin.util.web.WebDisplayErrorException;
import com.dalralin.util.web.WebException;
import com.dalralin.util.web.util.Errortable;
import com.dalralin.util.web.util.Parameters;
import com.dalralin.util.web.util.Transaction;

import org.apache.commons.lang.time.FastDateFormat;
import org.apache.log4j.Logger;
import org.apache.velocity.context.Context;

public abstract class BaseWebScreen extends WebComponent implements ScreenBase, ScreenHandler {
  private static Logger log = Logger.getLogger(BaseWebScreen.class.getName());
  
  protected String transactionId = null;
  protected Parameters params = null;
  protected Errortable errors = null;
  protected Parameters sessionParams = null;
  protected User currentUser = null;
  protected Context context = null;
  protected BackupRequest request = null;
  protected String jobName = null;
  protected FastDateFormat dateFormat = null;
  protected Transaction transaction = null;
  
  /**
   * A static shared by every screen in the JVM; BackupWebScreen reads it to decide how a cluster
   * node is resolved.
   */
  public static boolean debugFlag;
  
  private static final String[] strings;

  static {
    // messages are stored XOR-masked with a repeating five-value key and unmasked once at class load
    String[] a = new String[7];
    String s = "";
    int i = -1;
    while (true) {
      char[] b = s.toCharArray();
      for (int j = 0; (j < b.length); ++j) {
        int key;
        switch (j % 5) {
        case 0: key = 17;
        break;
        case 1: key = 119;
        break;
        case 2: key = 16;
        break;
        case 3: key = 42;
        break;
        default: key = 63;
        }
        b[j] = (char)(b[j] ^ key);
      }
      String intern = new String(b).intern();
      switch (i) {
      case 0: a[1] = intern; s = ""; i = 1; continue;
      case 1: a[2] = intern; s = ""; i = 2; continue;
      case 2: a[3] = intern; s = ""; i = 3; continue;
      case 3: a[4] = intern; s = ""; i = 4; continue;
      case 4: a[5] = intern; s = ""; i = 5; continue;
      case 5: a[6] = intern; break;
      default: a[0] = intern; s = ""; i = 0; continue;
      }
      break;
    }
    strings = a;
  }
  
  @Override
  public void recycle() throws Exception {
    this.transactionId = null;
    this.params = null;
    this.sessionParams = null;
    this.errors = null;
    this.currentUser = null;
    this.context = null;
    this.request = null;
    this.dateFormat = null;
    this.jobName = null;
    this.transaction = null;
  }
  
  /**
   * Both user checks run before anything but request is set, so a rejected request leaves errors,
   * params and context null. initDefaults runs last because putDateFormat needs context.
   */
  protected void prepare(BackupRequest request) throws WebException, InvalidUserException{
    this.request = request;
    this.currentUser = this.request.getUser();
    if(this.currentUser == null){
      throw new InvalidUserException(strings[5]);
    }
    
    // A CP user is refused unless the subclass overrides allowsCpUser to return true.
    if(this.currentUser.isCPUser() && !allowsCpUser()){
        throw new InvalidUserException(strings[6]);
    }
    
    this.errors = this.request.getErrors();
    this.params = this.request.getParameters();
    this.sessionParams = this.request.getUser().getSessionParams();
    this.context = this.request.getContext();
    initDefaults();
    
  }
  
  @Override
  public void handle(WebRequest request) throws WebException, InvalidUserException {
    // The cast throws ClassCastException for any WebRequest that is not a BackupRequest.
    process((BackupRequest)request);
  }
  
  public abstract void process(BackupRequest request) throws WebException, InvalidUserException;
  
  @Override
  public void checkErrors() throws WebDisplayErrorException{
    // A single recorded error is enough to abort, and the table's text becomes the exception
    // message; the debug string is built only when debug logging is on.
    if(this.errors.size() > 0){
      if(log.isDebugEnabled()){
        log.debug(strings[1]+errors.toString()+strings[2]);
      }
      throw new WebDisplayErrorException(errors.toString());
    }
  }
  
  public void checkTransactionId() throws InvalidTransIDException{
    if(!request.isTransactionValid()){
      if(log.isDebugEnabled()){
        log.debug(strings[4]);
      }
      throw  new InvalidTransIDException(strings[3]);
    }

  }

  /**
   * Returns "" for a null message, so callers can concatenate the result safely.
   */
  protected String messageOf(Throwable t) {
    String retval;
    if ((retval = t.getMessage()) == null) {
      retval = "";
    }
    return retval;
  }
  protected void putDateFormat(){
    FastDateFormat f = DateFormats.getDateFormat();
    this.context.put(strings[0],f);
  }


  /**
   * Hook called at the end of prepare; an override should call this one or the date format is not
   * put into the context.
   */
  protected void initDefaults() {
    putDateFormat();
  }
  
  /**
   * Returns false by default, so prepare refuses CP users.
   */
  protected boolean allowsCpUser(){
    return false;
  }

}
