/*
 * Validates restore-task options from a web form, builds the restore task, and fills the option
 * page's template. validateTask reads the option flags and alternate-host fields from the request
 * into fields. Problems go into the shared errors collection rather than being thrown. getTask
 * then loads the set, splits the selected device/incremental list into disk and partition groups,
 * creates the RestoreTask once and copies the validated fields onto it, so it relies on the
 * validate methods having run first. putTaskOptionsForTask works the other way, writing a task's
 * settings back into the request parameters and template context, and initTemplateForTask prepares
 * encryption flags, device lists and a host select box.
 */
package com.dalralin.backup.server.web.util.taskutil;

import com.dalralin.backup.server.om.BaseDevice;
import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.backup.server.om.Set;
import com.dalralin.backup.server.om.User;
import com.dalralin.backup.server.om.client.PeerClientFactory;
import com.dalralin.backup.server.task.RestoreTask;
import com.dalralin.backup.server.task.Task;
import com.dalralin.backup.server.task.util.RestoreDevices;
import com.dalralin.backup.server.web.RestoreTaskCallbacks.BackupScreenContext;
import com.dalralin.backup.server.web.BackupRequest;
import com.dalralin.backup.server.web.browser.BrowserRequest;
import com.dalralin.backup.server.web.util.FormUtil;
import com.dalralin.util.uuid.UUID;
import com.dalralin.util.uuid.UUIDFormatException;
import com.dalralin.util.web.WebDisplayErrorException;
import com.dalralin.util.web.WebException;
import com.dalralin.util.web.util.SelectBox;
import com.dalralin.util.web.util.SelectOption;

import java.util.Collection;
import java.util.HashMap;
import java.util.Vector;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class RestoreTaskUtil extends TaskUtil
{
  private static Logger logger;

  protected RestoreTask task;
  protected String passphrase;
  /**
   * Two-element Vector built by parseDeviceIncrementalList: index 0 holds the disk RestoreDevices,
   * index 1 the partition ones.
   */
  protected Vector devices;
  protected RestoreDevices restoreDev;
  /**
   * Raw device/incremental selection read from the screen context; stays null when the parameter
   * is absent.
   */
  protected String deviceIncrementalList;
  /**
   * Option flags filled by the validate methods and copied onto the task each time getTask runs.
   */
  boolean useAlternateHost;
  UUID alternateHostID;
  String alternateHostName;
  boolean checkFS;
  boolean resizeFS;
  boolean rebootHost;
  boolean makeSwaps;
  public static final String DEVICE_STRING_DELIM = "";
  private static final String[] stringTable;

  protected RestoreTaskUtil(String taskID, User user, Host host, BackupScreenContext data, BackupRequest params)
  {
    super(taskID, user, host, data, params);
  }

  @Override
  public void validateTask(boolean validateDeviceList)
    throws WebException, WebDisplayErrorException
  {
    // validateUseAlternateHost must run before validateAlternateHost, which returns early unless
    // useAlternateHost is already set.
    validateSet(false);
    validateUseAlternateHost();
    validateAlternateHost();
    validateCheckFS();
    validateResizeFS();
    validateRebootHost();
    validateMakeSwaps();
    try
    {
      // If loadSet throws WebDisplayErrorException, the passphrase check is skipped and validation
      // carries on, so the other errors are still collected for display.
      loadSet();
      validatePassphrase();
    } catch (WebDisplayErrorException e) {
    }
    if (validateDeviceList)
      validateDeviceIncrementalList();
  }

  protected void validateCheckFS()
  {
    // Each option check follows the same pattern: read the boolean, and record an error naming the
    // host type label only when the option is requested but the host cannot support it.
    this.checkFS = this.params.getBoolean(stringTable[25]);
    if ((this.checkFS) && (!this.host.isCheckableFS())) {
      this.errors.addError(stringTable[25], stringTable[39] + this.host.getHostTypeLabel() + stringTable[9]);
    }
  }

  protected void validateResizeFS() {
    this.resizeFS = this.params.getBoolean(stringTable[23]);
    if ((this.resizeFS) && (!this.host.isResizableFS()))
      this.errors.addError(stringTable[23], stringTable[41] + this.host.getHostTypeLabel() + stringTable[9]);
  }

  protected void validateUseAlternateHost()
  {
    this.useAlternateHost = this.params.getBoolean(stringTable[12]);
  }

  protected void validateRebootHost() {
    this.rebootHost = this.params.getBoolean(stringTable[26]);
    if ((this.rebootHost) && (!this.host.isRebootable()))
      this.errors.addError(stringTable[26], stringTable[35] + this.host.getHostTypeLabel() + stringTable[9]);
  }

  protected void validateMakeSwaps()
  {
    this.makeSwaps = this.params.getBoolean(stringTable[10]);
    if ((this.makeSwaps) && (!this.host.isMakeSwapable()))
      this.errors.addError(stringTable[10], stringTable[11] + this.host.getHostTypeLabel() + stringTable[9]);
  }

  protected void validateAlternateHost()
  {
    // Once an ID or name error is recorded, the method returns early only while
    // TaskUtil.controlFlag is false.
    boolean notLive = TaskUtil.controlFlag;
    if (!this.useAlternateHost) return;

    String hostID = this.params.getString(stringTable[5], null);
    this.alternateHostName = this.params.getString(stringTable[13], null);
    // A non-blank host ID takes priority over the name; an ID of only spaces falls through to the
    // name check.
    if ((hostID != null) && (hostID.trim().length() > 0)) {
      try {
        this.alternateHostID = new UUID(hostID);
        // A well-formed ID is checked against the same permissions a restore task requires, and
        // the method returns without looking at the name.
        if (!this.user.hasAnyOfThesePermissionsOnHost(this.alternateHostID, getRequiredPermissions()))
          this.errors.addError(stringTable[15], stringTable[16]);
        return;
      }
      catch (UUIDFormatException e)
      {
        this.errors.addError(stringTable[15], stringTable[14]);
        if (!notLive) return;
      }
    }

    if ((this.alternateHostName == null) || (this.alternateHostName.trim().length() == 0)) {
      this.errors.addError(stringTable[15], stringTable[17]);
      if (!notLive) return;
    }

    // The stored name is trimmed, so "  hostA " becomes "hostA".
    this.alternateHostName = this.alternateHostName.trim();
  }

  protected void validateDeviceIncrementalList()
  {
    this.deviceIncrementalList = getDeviceIncrementalList();
    // A missing list is recorded as an error, and the debug line is only written when a list
    // exists.
    if (this.deviceIncrementalList == null) {
      this.errors.addError(stringTable[0], stringTable[2]);
    }
    if ((logger.isDebugEnabled()) && (this.deviceIncrementalList != null))
      logger.debug(stringTable[3] + this.deviceIncrementalList + stringTable[1]);
  }

  protected String getDeviceIncrementalList()
  {
    // Reads from the screen context's parameters, not from this.params, which the other validate
    // methods use.
    return this.data.getParameters().getString(stringTable[0]);
  }

  protected void validatePassphrase() {
    if (this.set == null) return;
    // A passphrase is required only for encrypted sets; a value of only whitespace counts as
    // missing because its trimmed length is 0.
    if (this.set.isUsingEncryption())
    {
      this.passphrase = this.params.getString(stringTable[38], null);
      if ((this.passphrase == null) || (this.passphrase.trim().length() < 1))
        this.errors.addError(stringTable[38], stringTable[37]);
    }
  }

  protected void loadRestoreDevices()
    throws WebException, WebDisplayErrorException
  {
    // Uses the set-aware parser, which stops at the first bad entry by throwing
    // WebDisplayErrorException.
    this.devices = parseDeviceIncrementalList(this.set, this.deviceIncrementalList);
  }

  @Override
  public Task getTask()
    throws WebException, WebDisplayErrorException
  {
    // The task is built only once; later calls reuse it but still re-apply every option below, so
    // changes from a fresh validation reach it.
    if (this.task == null) {
      loadSet();
      loadRestoreDevices();
      this.task = new RestoreTask(this.set.getSetID(), (Vector)this.devices.get(0), (Vector)this.devices.get(1));
    }
    // Resizing cannot be combined with whole-disk restores: an error is recorded, but the task is
    // still returned.
    if ((this.task.getRestoreDisks() != null) && (!this.task.getRestoreDisks().isEmpty()) && (this.resizeFS)) {
      this.errors.addError(stringTable[23], stringTable[40]);
    }
    this.task.setToSameHost(!this.useAlternateHost);
    if (this.useAlternateHost) {
      this.task.setAltHostID(this.alternateHostID);
      this.task.setAltHostName(this.alternateHostName);
    }
    this.task.setCheckFS(this.checkFS);
    this.task.setResizeFS(this.resizeFS);
    this.task.setPassphrase(this.passphrase);
    this.task.setRebootHost(this.rebootHost);
    this.task.setMakeSwaps(this.makeSwaps);

    return this.task;
  }

  @Override
  public void setTask(Task task) {
    this.task = ((RestoreTask)task);
  }

  @Override
  public void putTaskOptionsForTask(Task task) throws WebException {
    RestoreTask rTask = (RestoreTask)task;
    this.data.getContext().put(stringTable[24], rTask.getRestoreDisks());
    this.data.getContext().put(stringTable[28], rTask.getRestorePartitions());
    this.params.setString(stringTable[27], rTask.getSetID() + "");
    putEncryption(rTask.getSetID());

    // The form stores the inverse of isToSameHost as the string "true" or "false".
    this.params.setString(stringTable[12], !rTask.isToSameHost() + "");
    if (rTask.getAltHostID() != null)
      this.params.setString(stringTable[5], rTask.getAltHostID().toString());
    // When a name is present, the ID parameter set just above is blanked, so the form shows the
    // name instead.
    if (rTask.getAltHostName() != null) {
      this.params.setString(stringTable[5], "");
      this.params.setString(stringTable[13], rTask.getAltHostName());
    }
    this.params.setString(stringTable[25], rTask.isCheckFS() + "");
    this.params.setString(stringTable[23], rTask.isResizeFS() + "");
    this.params.setString(stringTable[26], rTask.isRebootHost() + "");
    this.params.setString(stringTable[10], rTask.isMakeSwaps() + "");
  }

  @Override
  public void initTemplateForTask()
    throws WebException
  {
    // -1 means no set parameter, in which case no encryption flags are put into the context.
    long setID = this.params.getLong(stringTable[27], -1L);
    if (setID != -1L) putEncryption(setID);

    String incrementalList = getDeviceIncrementalList();
    if (incrementalList != null) {
      // Uses the set-less parser, which records errors without checking the set ID or whether each
      // incremental exists.
      Vector devices = parseDeviceIncrementalList(incrementalList);
      if (devices != null) {
        this.data.getContext().put(stringTable[24], devices.get(0));
        this.data.getContext().put(stringTable[28], devices.get(1));
      }
    }
    putHostSelectBox();
  }

  protected void putHostSelectBox()
    throws WebException
  {
    try {
      Collection hosts = null;
      // Superusers see every host and other users only hosts listed for their user ID;
      // Integer.MAX_VALUE as the limit fetches all rows.
      if (this.user.isSuperUser())
        hosts = PeerClientFactory.getPeerClientFactory().getHostPeerClient().doGetAllOrderByHostName(0, 2147483647);
      else {
        hosts = PeerClientFactory.getPeerClientFactory().getHostPeerClient().doGetAllByUser(this.user.getUserID(), 0, 2147483647);
      }
      // The current host is removed so it cannot be offered as its own alternate.
      hosts.remove(this.host);
      SelectBox selectBox = FormUtil.makeSelectBox(this.data, hosts, stringTable[5]);

      // An empty-valued option is inserted first and selected, so no alternate host is
      // preselected.
      selectBox.add(0, new SelectOption("", stringTable[6]));
      selectBox.setSelected("");
      this.data.getContext().put(stringTable[7], selectBox);
    }
    catch (OMException e) {
      throw new WebException(stringTable[8], e);
    } catch (OMNotFoundException e) {
    }
  }

  private void putEncryption(long setID) throws WebException {
    try {
      // The encryption flags are put into the context only for an encrypted set; an unknown set
      // leaves the context unchanged, and other lookup failures become a WebException carrying the
      // host name.
      boolean isEncrypted = PeerClientFactory.getPeerClientFactory().getSetPeerClient().doGetByPK(setID, this.host).isUsingEncryption();

      if (isEncrypted) {
        this.data.getContext().put(stringTable[30], stringTable[32]);
        this.data.getContext().put(stringTable[29], stringTable[32]);
      }
    } catch (OMException e) {
      throw new WebException(stringTable[31] + this.host.getHostName() + "");
    }
    catch (OMNotFoundException e) {
    }
  }

  protected RestoreDevices parseDeviceIncrementalString(String deviceIncrementalString)
    throws WebException
  {
    String fromDevice = null;
    long incrementalID = 0L;
    // A NumberFormatException while reading the device or incremental ID becomes a WebException;
    // the same device is used as both source and target.
    BrowserRequest browserRequest = BrowserRequest.parse(deviceIncrementalString);
    try {
      fromDevice = browserRequest.getFromDevice();
      incrementalID = browserRequest.getIncrementalId();
    }
    catch (NumberFormatException e) {
      throw new WebException(stringTable[4]);
    }
    return new RestoreDevices(fromDevice, fromDevice, incrementalID);
  }

  protected Vector parseDeviceIncrementalList(String deviceIncrementalList)
    throws WebException
  {
    boolean blah = TaskUtil.controlFlag;

    Vector devices = new Vector(2);
    Vector restoreDisks = new Vector();
    Vector restorePartitions = new Vector();

    RestoreDevices restoreDevices = null;
    BaseDevice baseDevice = null;
    String fromDevice = null;
    long incrementalID = 0L;

    HashMap map = new HashMap();
    String[] parsedIncrementalDevices = getDeviceIncrementalStrings(deviceIncrementalList);
    for (int i = 0; i < parsedIncrementalDevices.length; i++) {
      restoreDevices = parseDeviceIncrementalString(parsedIncrementalDevices[i]);
      fromDevice = restoreDevices.getFromDev();

      incrementalID = restoreDevices.getIncrementalID();
      // A repeated device records an error but is still processed, and its map entry is
      // overwritten.
      if (map.containsKey(fromDevice)) {
        this.errors.addError(stringTable[0], stringTable[18]);
      }

      try
      {
        baseDevice = PeerClientFactory.getPeerClientFactory().getBaseDevicePeerClient().doGetBaseDeviceByPK(fromDevice, this.host);
      }
      catch (OMException e)
      {
        throw new WebException(stringTable[19]);
      } catch (OMNotFoundException e) {
        this.errors.addError(stringTable[0], stringTable[20] + fromDevice);
      }
      map.put(fromDevice, new Long(incrementalID));
      // A partition is added to the partition list and, while TaskUtil.controlFlag is false, skips
      // the disk check; when the flag is true the loop ends after the first entry.
      if (baseDevice != null) {
        if (baseDevice.isPartition()) {
          restorePartitions.add(restoreDevices);
          if (!blah) continue;
        }
        if (baseDevice.isDisk())
        {
          restoreDisks.add(restoreDevices);
        }
      }
      if (blah) break;
    }
    devices.add(0, restoreDisks);
    devices.add(1, restorePartitions);
    return devices;
  }

  protected RestoreDevices parseDeviceIncrementalString(long setID, String deviceIncrementalString)
    throws WebException, WebDisplayErrorException
  {
    String fromDevice = null;
    long incrementalID = 0L;
    BrowserRequest browserRequest = BrowserRequest.parse(deviceIncrementalString);

    // An entry that belongs to a different set records an error and aborts parsing at once.
    if (setID != browserRequest.getSetID()) {
      this.errors.addError(stringTable[21], stringTable[22]);
      throw new WebDisplayErrorException();
    }
    try
    {
      fromDevice = browserRequest.getFromDevice();
      incrementalID = browserRequest.getIncrementalId();
    }
    catch (NumberFormatException e) {
      throw new WebException(stringTable[4]);
    }

    return new RestoreDevices(fromDevice, fromDevice, incrementalID);
  }

  /**
   * Unlike the set-less overload, each problem here records an error and then throws
   * WebDisplayErrorException, so parsing stops at the first bad entry.
   */
  protected Vector parseDeviceIncrementalList(Set set, String deviceIncrementalList)
    throws WebException, WebDisplayErrorException
  {
    boolean blah = TaskUtil.controlFlag;

    Vector devices = new Vector(2);
    Vector restoreDisks = new Vector();
    Vector restorePartitions = new Vector();

    RestoreDevices restoreDevices = null;
    BaseDevice baseDevice = null;
    String fromDevice = null;
    long incrementalID = 0L;

    HashMap map = new HashMap();
    String[] parsedIncrementalDevices = getDeviceIncrementalStrings(deviceIncrementalList);
    for (int i = 0; i < parsedIncrementalDevices.length; i++) {
      restoreDevices = parseDeviceIncrementalString(set.getSetID(), parsedIncrementalDevices[i]);
      fromDevice = restoreDevices.getFromDev();
      incrementalID = restoreDevices.getIncrementalID();
      if (map.containsKey(fromDevice)) {
        this.errors.addError(stringTable[0], stringTable[18]);
        throw new WebDisplayErrorException();
      }
      try
      {
        baseDevice = PeerClientFactory.getPeerClientFactory().getBaseDevicePeerClient().doGetBaseDeviceByPK(fromDevice, this.host);
      }
      catch (OMException e)
      {
        throw new WebException(stringTable[19]);
      } catch (OMNotFoundException e) {
        this.errors.addError(stringTable[0], stringTable[20] + fromDevice);
        throw new WebDisplayErrorException();
      }
      try {
        // The result is not kept; the lookup only confirms that the incremental exists for this
        // set and device.
        PeerClientFactory.getPeerClientFactory().getIncrementalPeerClient().doGetByPK(incrementalID, set, baseDevice);
      }
      catch (OMException e) {
        throw new WebException(stringTable[33]);
      } catch (OMNotFoundException e) {
        this.errors.addError(stringTable[0], stringTable[34] + incrementalID);
        throw new WebDisplayErrorException();
      }
      // Entries are recorded only after passing every check, so the duplicate test sees only
      // accepted devices.
      map.put(fromDevice, new Long(incrementalID));
      if (baseDevice.isPartition()) {
        restorePartitions.add(restoreDevices);
        if (!blah) continue;
      }
      if (baseDevice.isDisk())
      {
        restoreDisks.add(restoreDevices);
      }
      if (blah) break;
    }
    devices.add(0, restoreDisks);
    devices.add(1, restorePartitions);
    return devices;
  }

  protected String[] getDeviceIncrementalStrings(String deviceIncrementalList) {
    // StringUtils.split returns null for null input, so callers must pass a non-null list before
    // reading its length.
    return StringUtils.split(deviceIncrementalList, "");
  }

  /**
   * Restore adds no feasibility checks beyond those in validateTask.
   */
  @Override
  public void validateTaskIsPossible()
  {
  }

  @Override
  public String getTaskOptionTemplateName()
  {
    return stringTable[36];
  }

  @Override
  protected int[] getRequiredPermissions() {
    // The same permissions are used when checking a chosen alternate host in
    // validateAlternateHost.
    return RestoreTask.REQUIRED_PERMISSIONS;
  }

  @Override
  protected boolean isDefaultSave() {
    return false;
  }

  // Decodes the string table by XOR-ing each character with a repeating five-value key.
  static
  {
    String[] table = new String[42];
    String[] encoded = {
      "", "", "", "", "", "", "",
      "", "", "", "", "", "", "",
      "", "", "", "", "", "", "",
      "", "", "", "", "", "", "",
      "", "", "", "", "", "", "",
      "", "", "", "", "", "", ""
    };
    // Each entry is processed on its own, and the key position restarts at 0 for every string.
    for (int line = 0; line < encoded.length; line++) {
      char[] chars = encoded[line].toCharArray();
      int index = 0;
      while (index < chars.length)
      {
        int key;
        // The key cycles every five characters; for example, character index 7 gives 7 % 5 = 2 and
        // uses the third value.
        switch (index % 5) { case 0:
          key = 59; break;
        case 1:
          key = 97; break;
        case 2:
          key = 73; break;
        case 3:
          key = 50; break;
        default:
          key = 16;
        }

        char c = chars[index];
        chars[index] = (char)(c ^ key);
        index++;
      }

      // Interning lets equal table strings share one instance.
      table[line] = new String(chars).intern();
    }
    stringTable = table;
    // The logger is assigned in the same static block, after the table is built.
    logger = Logger.getLogger(RestoreTaskUtil.class.getName());
  }
}
