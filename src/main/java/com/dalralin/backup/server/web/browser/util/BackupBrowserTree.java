/*
 * Builds the XML trees that the backup browser shows. The top tree holds a host root, its backup
 * sets, each set's devices or date groups of incrementals, and the incrementals themselves; lower
 * trees hold the directories inside a partition's backup image. buildTreeWithOptions starts at the
 * host and calls addSetNode for each set. addSetNode walks the devices either through
 * addDeviceItemWithDate or, under INCREMENTALS_BY_DATE, through collectIncrementals and then
 * addIncrementalDates. getDeviceTreeWithOptions and getPartitionTreeWithOptions each build one
 * subtree for the link a node carries. A FileBrowserTreeOption set drives all of it, and the
 * int-flag and boolean overloads only turn their arguments into such a set. Node text, user-data
 * keys and messages come from the labels table.
 */
package com.dalralin.backup.server.web.browser.util;

import com.dalralin.backup.server.filelayer.FileLayerException;
import com.dalralin.backup.server.filelayer.list.ListDirectory;
import com.dalralin.backup.server.fs.FileModes;
import com.dalralin.backup.server.fs.FsDirectory;
import com.dalralin.backup.server.fs.FsException;
import com.dalralin.backup.server.fs.Inode;
import com.dalralin.backup.server.fs.InodePointer;
import com.dalralin.backup.server.om.BaseDevice;
import com.dalralin.backup.server.om.CPUser;
import com.dalralin.backup.server.om.Disk;
import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.Incremental;
import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.backup.server.om.Partition;
import com.dalralin.backup.server.om.Set;
import com.dalralin.backup.server.om.User;
import com.dalralin.backup.server.om.client.PeerClientFactory;
import com.dalralin.backup.server.task.util.CPUserDir;
import com.dalralin.backup.server.web.browser.BrowserRequest;
import com.dalralin.util.ExceptionFormatter;
import com.dalralin.util.om.Records;
import com.dalralin.util.web.StringSanitizer;
import com.dalralin.util.web.WebException;
import com.dalralin.util.web.util.xml.Tree;
import com.dalralin.util.web.util.xml.TreeItem;
import com.dalralin.util.web.util.xml.TreeItemContainer;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.log4j.Logger;

public class BackupBrowserTree extends AbstractBrowser {
   /**
    * This logger is per instance and is only used for debug traces and for warnings about inodes
    * that could not be read.
    */
   private Logger logger = Logger.getLogger(BackupBrowserTree.class.getName());
   /**
    * If either of these options is present, device nodes do not get incremental children (see
    * addDeviceItemWithDate and addIncrementalDeviceItem). containsAny is true when at least one of
    * the two is in the option set.
    */
   private static final EnumSet descendOptions = EnumSet.of(
         FileBrowserTreeOption.DESCEND_TO_DEVICE, 
         FileBrowserTreeOption.DESCEND_TO_DISK);
   /**
    * This is assigned in the second static block. Java runs static initializers in textual order,
    * so the comparator is set before any instance method can sort with it.
    */
   private static final Comparator devicePathComparator;
   
   public BackupBrowserTree(User user, Host host, String sessionID) {
      super(user, host, sessionID);
   }
   
   /**
    * A set ID of -1 marks the host root. labels[1] is the same entry that getDeviceTreeWithOptions
    * and getPartitionTreeWithOptions compare the request date against to mean no date was given.
    */
   public static String rootLink() {
      BrowserRequest request = new BrowserRequest();
      request.init(-1L, labels[1], -1L, -1L, -1L);
      return request.toLink();
   }
   
   /**
    * This is the same link shape as rootLink, but scoped to one set. addSetNode builds the
    * identical link for the set node.
    */
   public static String setLink(Set set) {
      BrowserRequest request = new BrowserRequest();
      request.init(set.getSetID(), labels[1], -1L, -1L, -1L);
      return request.toLink();
   }
   
   /**
    * descend=true adds DESCEND_TO_FOLDER. That option later lets finished, not partially deleted
    * partition incrementals show as expandable into directories.
    */
   public Tree buildTree(boolean descend) throws WebException {
      OptionSet options = new OptionSet();
      if (descend) {
         options.add(FileBrowserTreeOption.DESCEND_TO_FOLDER);
      }
      
      return buildTreeWithOptions(options);
   }
   
   /**
    * With ACTIVE_DISK_SAFE_ONLY, only the host's active set is shown and no lookup is made.
    * Without it, every set of the host is fetched, with a limit of Integer.MAX_VALUE.
    */
   public Tree buildTreeWithOptions(OptionSet options) throws WebException {
      Records sets = null;
      try {
         if (!options.contains(FileBrowserTreeOption.ACTIVE_DISK_SAFE_ONLY)) {
            sets = PeerClientFactory.getPeerClientFactory().getSetPeerClient().doGetAllHost(this.host, 0, 2147483647);
         } else {
            sets = new Records();
            sets.add(host.getActiveSet());
         }
      } catch (OMException e) {
         throw new WebException(labels[11], e);
      } catch (OMNotFoundException e) {
         /* No sets were found for this host. */
      }
         
      Tree root = new Tree("");
      
      String location = rootLink();
      // The host name is sanitized for HTML first and then XML-escaped, because the text ends up
      // inside the XML tree that is sent to the browser.
      TreeItem item = new TreeItem(location, StringEscapeUtils.escapeXml(StringSanitizer.sanitizeForHtmlOutput(host.getHostName())));
      item.setImageAttribute(rootImage);
      item.addAttribute(disabledAttribute);
      if (sets ==  null || sets.isEmpty()) {
         item.addAttribute(noChildrenAttribute);
         item.addUserData(labels[8], "");
      } else {
         // The root is marked as having children whenever sets is non-empty, even if the
         // encryption filter below skips every set.
         item.addAttribute(hasChildrenAttribute);
         item.addUserData(labels[8], "");
         for(Object o : sets) {
            Set set = (Set) o;
            // A CP user only sees sets without encryption. Any other user sees every set.
            if (!user.isCPUser() || !set.isUsingEncryption()) {
               addSetNode(item, set, options);
            }
         }
      }
      root.addChild(item);
      
      return root;
   }
   
   /**
    * This is the boolean form of addSetNode. true maps to DESCEND_TO_FOLDER, the same way
    * buildTree maps it.
    */
   protected void addSetItem(TreeItemContainer container, Set set, boolean descend) throws WebException {
      OptionSet options = new OptionSet();
      if (descend) {
         options.add(FileBrowserTreeOption.DESCEND_TO_FOLDER);
      }
      addSetNode(container, set, options);
   }
   
   /**
    * Matching devices are gathered into a second list and removed afterwards with removeAll.
    * Removing them from the list inside the for-each loop would throw
    * ConcurrentModificationException.
    */
   protected void removeDevicesOfType(Records devices, int type) {
      Records removeDevices = new Records();
      for(Object o : devices) {
         BaseDevice device = (BaseDevice)o;
         if (device.getDeviceType() == type) {
            removeDevices.add(device);
         }
      }
      devices.removeAll(removeDevices);
   }
   
   /**
    * Builds one set node. The device list is fetched per host, or per CP user, and not per set, so
    * the set only filters through the incremental lookups made further down.
    */
   protected void addSetNode(TreeItemContainer container, Set set, OptionSet options) throws WebException {
      Records devices = null;
      BrowserRequest request = new BrowserRequest();
      
      try {
         // A CP user gets the partitions tied to that user's directories. Any other user gets all
         // disks of the host.
         if (user.isCPUser()) {
            devices = PeerClientFactory.getPeerClientFactory().getPartitionPeerClient().doGetByCPUser((CPUser)user, this.host, 0, 2147483647);
         } else {
            devices = PeerClientFactory.getPeerClientFactory().getDiskPeerClient().doGetAllHost(this.host, 0, 2147483647);
         }
      } catch (OMException e) {
         // A null exception message becomes an empty string, so the label prefix is not followed
         // by the text "null".
         String message = e.getMessage();
         if (message == null) {
            message = "";
         }
         throw new WebException(labels[28] + message, e);
      } catch (OMNotFoundException e) {
         // No devices is not an error. The set node is still added, but marked as having no
         // children.
         devices = new Records();
      }
      
      // Type 4 is removed under HIDE_LVM, type 3 under HIDE_RAID and type 6 under HIDE_LDM, before
      // any child nodes are built.
      if (options.contains(FileBrowserTreeOption.HIDE_LVM)) {
         this.removeDevicesOfType(devices, 4);
      }
      
      if (options.contains(FileBrowserTreeOption.HIDE_RAID)) {
         this.removeDevicesOfType(devices, 3);
      }
      
      if (options.contains(FileBrowserTreeOption.HIDE_LDM)) {
         this.removeDevicesOfType(devices, 6);
      }
      
      request.init(set.getSetID(), labels[1], -1L, -1L, -1L);
      TreeItem item = new TreeItem(request.toLink(), labels[27] + set.getSetID());               
      
      // By default each device becomes a child node. INCREMENTALS_BY_DATE instead groups the
      // incrementals under date nodes.
      if (!options.contains(FileBrowserTreeOption.INCREMENTALS_BY_DATE)) {
         Iterator i = devices.iterator();
         while (i.hasNext()) {
            BaseDevice device = (BaseDevice)i.next();
            addDeviceItem(item, set, device, options);
         }
      } else {
         this.addIncrementalDates(item, set, devices, options);
      }
      
      // The flag is chosen only after the children have been added, so it reflects whether
      // anything survived the filters.
      if (item.hasChildren()) {
         item.addAttribute(hasChildrenAttribute);
         item.addUserData(labels[8], "");
      } else {
         item.addAttribute(noChildrenAttribute);
         item.addUserData(labels[8], "");
      }
      
      item.setImageAttribute(setImage);
      item.addAttribute(disabledAttribute);
      item.addUserData(labels[26], set.getSetID());
      item.addUserData(labels[25], set.isUsingEncryption() ? "" : "");
      
      container.addChild(item);
   }
   
   /**
    * Builds one node per incremental group, newest group first, with the group's devices nested
    * underneath. Disks hold their partitions' entries, and other non-partition devices sit
    * directly under the date node.
    */
   protected void addIncrementalDates(TreeItemContainer container, Set set, List devices, OptionSet options) throws WebException {
      Disk disk = null;
      Map diskIncSet = new HashMap();
      Map disks = new HashMap();
      Iterator devicesIterator = devices.iterator();
      // This pass records each disk by path, so partitions can find their parent later, and
      // collects incremental groups. Partitions are skipped when DESCEND_TO_DISK is set, but
      // collectIncrementals on a disk still recurses into that disk's partitions.
      while(devicesIterator.hasNext()) {
         BaseDevice device = (BaseDevice)devicesIterator.next();
         if (device.isDisk() && !disks.containsKey(device.getDevicePath())) {
            disks.put(device.getDevicePath(), (Disk)device);
         }
         
         if (!device.isPartition() || !options.contains(FileBrowserTreeOption.DESCEND_TO_DISK)) {
            collectIncrementals(set, device, diskIncSet);   
         }
      }
      
      // Collect the incrementals based on the earliest date of each set.
      Map incBySetDate = new HashMap();
      Iterator diskIncSetIt = diskIncSet.keySet().iterator();
      while (diskIncSetIt.hasNext()) {
         // Each key is an incremental ID, and its value is the group set built by
         // collectIncrementals for it.
         Long diskIncSetKey = (Long)diskIncSetIt.next();
         List groupIncDates = new ArrayList();
         Iterator diskIncs = ((java.util.Set)diskIncSet.get(diskIncSetKey)).iterator();
         while (diskIncs.hasNext()) {
            Incremental diskInc = (Incremental)diskIncs.next();
            groupIncDates.add(diskInc.getTimeIncrementalCreated());
         }
         Collections.sort(groupIncDates);
         
         // The earliest date of the set will be the first date in the sorted list.
         incBySetDate.put((Date)groupIncDates.get(0), diskIncSet.get(diskIncSetKey));
      }
      
      // Sorting ascending and then reversing puts the newest dates first. For example, earliest
      // times t1 < t2 < t3 come out as t3, t2, t1.
      List dates = new ArrayList(incBySetDate.keySet());
      Collections.sort(dates);
      Collections.reverse(dates);
      Iterator i = dates.iterator();
      while (i.hasNext()) {
         Object o = i.next();
         Date date = (Date) o;
         
         java.util.Set incs = (java.util.Set)incBySetDate.get(date);
         
         /* Now we build up the item node */
         Incremental incremental = null;
         BrowserRequest request = new BrowserRequest();
         // The node link carries the group's earliest date, formatted with dateFormat.
         request.init(set.getSetID(), dateFormat.format(date), labels[1], -1L, -1L, -1L);
         StringBuffer text = new StringBuffer();
         // The node text shows the ID of whichever incremental the HashSet iterator returns first,
         // followed by the earliest date.
         incremental = ((Incremental)incs.iterator().next());
         text.append("").append(incremental.getIncrementalID())
             .append(labels[3]).append(dateFormat.format(date));
         TreeItem item = new TreeItem(request.toLink(), text.toString());
         item.setImageAttribute(dateImage);
         // The date node is checkable only with CHECKABLE_DATE, and it is pre-checked only if
         // CHECKED_PARAM is also set. Otherwise it is disabled.
         if (options.contains(FileBrowserTreeOption.CHECKABLE_DATE)) {
            if (options.contains(FileBrowserTreeOption.CHECKED_PARAM)) {
               item.addAttribute(checkedAttribute);
            }
         } else {
            item.addAttribute(disabledAttribute);
         }
         
         // Collect the disks.
         Map diskPart = new HashMap();
         Map diskInc = new HashMap();
         Iterator j = incs.iterator();
         while (j.hasNext()) {
            Incremental inc = (Incremental)j.next();
            BaseDevice device = inc.getDevice();
            if (logger.isDebugEnabled()) {
               logger.debug(device.getDevicePath() + " " + device.getDeviceType());
            }
            // Only types 4 and 3 are filtered in this loop. The HIDE_LDM filter was applied only
            // to the device list in addSetNode.
            if (options.contains(FileBrowserTreeOption.HIDE_LVM) && device.getDeviceType() == 4) {
               continue;
            } else if (options.contains(FileBrowserTreeOption.HIDE_RAID) && device.getDeviceType() == 3) {
               continue;
            } else {   
               if (device.isDisk()) {
                  if (logger.isDebugEnabled()) {
                     logger.debug(labels[4] + device.getDevicePath());
                  }
                  // If a group holds more than one incremental for the same disk, the last one
                  // iterated is kept. The containsKey check keeps any partition map already built
                  // for that disk.
                  diskInc.put((Disk)device, inc);
                  if (diskPart.containsKey(device)) {
                     continue;
                  }
                  diskPart.put((Disk)device, new HashMap());
               } else if (device.isPartition() && !options.contains(FileBrowserTreeOption.DESCEND_TO_DISK)) {
                  if (logger.isDebugEnabled()) {
                     logger.debug(labels[2] + device.getDevicePath());
                  }
                  Partition p = (Partition)device;
                  // A partition is nested under its parent disk only if that disk was in the set's
                  // device list. Otherwise the partition is left out of the date node altogether.
                  if (disks.containsKey(p.getParentDevicePath())) { 
                     disk = (Disk)disks.get(p.getParentDevicePath());
                     if (!diskPart.containsKey(disk)) {
                        diskPart.put(disk, new HashMap());
                     }
                     ((Map)diskPart.get(disk)).put(p, inc);
                  } else {
                     continue;
                  }
               } else if (!device.isPartition() || !options.contains(FileBrowserTreeOption.DESCEND_TO_DISK)) {
                  if (logger.isDebugEnabled()) {
                     logger.debug(labels[0] + device.getDevicePath());
                  }
                  addIncrementalDeviceItem(item, set, date, device, inc, null, options);
               } else {
                  if (logger.isDebugEnabled()) {
                     logger.debug(labels[5] + device.getDevicePath());
                  }
               }
            }
         }
         // Disks are added in device-path order. A disk that only appears as a partition's parent
         // has no entry in diskInc, so it is passed a null incremental.
         List sortDisks = new ArrayList(diskPart.keySet());
         Collections.sort(sortDisks, devicePathComparator);
         Iterator is = sortDisks.iterator();
         while (is.hasNext()) {
            Disk d = (Disk)is.next();
            addIncrementalDeviceItem(item, set, date, d, (Incremental)diskInc.get(d), (Map)diskPart.get(d), options);
         }
         
         // A date node whose devices were all filtered out is dropped instead of being shown
         // empty.
         if (item.hasChildren()) {
            container.addChild(item);
         } 
      } 
   }
   
   /**
    * Fills incMap with incremental ID mapped to the set of incrementals grouped with it, for this
    * device and, for a disk, each of its partitions. For example, incrementals 5 and 7 on a disk,
    * where only 5 has a group {5, 9}, give {5:{5,9}, 7:{7}}.
    */
   protected void collectIncrementals(Set set, BaseDevice device, Map incMap) throws WebException {
      Records incs = null;
      try {
         incs = PeerClientFactory.getPeerClientFactory().getIncrementalPeerClient().doGetAllSetBaseDevice(set, device, 0, 2147483647);
      } catch (OMException e) {
         throw new WebException(labels[10], e);
      } catch (OMNotFoundException e) {
         // A device without incrementals also skips the partition recursion below.
         return;
      }
      if (incs != null && !incs.isEmpty()) {
         Iterator i = incs.iterator();
         
         while (i.hasNext()) {
            Incremental inc = (Incremental)i.next();
            // The check only covers IDs already used as keys, so a member of an earlier group is
            // still looked up under its own ID.
            if (!incMap.containsKey(inc.getIncrementalID())) {
               
               // Get the group set of the incremental.
               Records group = null;
               try {
                  // 0x7FFFFFFF is Integer.MAX_VALUE, the same no-limit value the other lookups
                  // use.
                  group = PeerClientFactory.getPeerClientFactory().getIncrementalPeerClient().doGetGroupSetByID(set, inc.getIncrementalID(), 0x7FFFFFFF);
               } catch (OMException e) {
                  throw new WebException(labels[10], e);
               } catch (OMNotFoundException e) {
                  /* Group sets were not found. */
               }
               
               java.util.Set incSet = new HashSet();
               if (group != null && !group.isEmpty()) {
                  incSet.addAll(group);
               } else {
                  /* Since we couldn't find a group of incrementals to add to the set
                   * just add the incremental directly. */
                  incSet.add(inc);
               }
               
               // Add the group incremental set to the map.
               incMap.put(inc.getIncrementalID(), incSet);
            }
         }
      }
      
      List partitions = new ArrayList();
      
      boolean recurse = false;
      // Only disks recurse, and only one level deep, because partitions are never disks here.
      if (device.isDisk()) {
         Disk disk = (Disk)device;
         try {
            if (disk.getPartitions() != null && !disk.getPartitions().isEmpty()) {
               partitions.addAll(disk.getPartitions());
               recurse = true;
            }
         } catch (OMException e) {
            throw new WebException(labels[9], e);
         }
      }
      
      if (recurse && partitions != null) {
         Iterator i = partitions.iterator();
         while (i.hasNext()) {
            Partition partition = (Partition)i.next();
            collectIncrementals(set, partition, incMap);
         }
      }
   }
   
   /**
    * Builds one device node under a date node. For a disk with a non-empty devices map, it also
    * adds one child per partition, by recursing with a null map so the nesting stops at
    * partitions. The device is cast to Partition whenever it is not a disk.
    */
   protected void addIncrementalDeviceItem(TreeItemContainer container, Set set,
         Date date, BaseDevice device, Incremental inc, Map devices, OptionSet options) throws WebException {
      BrowserRequest request = null;
      StringBuffer text = null;
      TreeItem item = null;
      text = new StringBuffer();
      text.append(device.getDevicePath());
      
      if (device.isDisk()) {
         text.append(labels[7]).append(device.getDescription()).append("");
      } else {
         if (((Partition)device).hasDeviceMountPoint()) {
            text.append(labels[6]).append(((Partition)device).getDeviceMountPoint());
         }
         text.append(labels[7]).append(((Partition)device).getDescription()).append("");
      }
      
      request = new BrowserRequest();
      // The caller's date takes precedence. The incremental's creation time is used only when date
      // is null, so date and inc must not both be null.
      Date thisDate = null;
      if (date != null) {
         thisDate = date;
      } else {
         thisDate = inc.getTimeIncrementalCreated();
      }
      
      request.init(set.getSetID(), dateFormat.format(thisDate), device.getDevicePath(), -1L, -1L, -1L);
      
      item = new TreeItem(request.toLink(), text.toString());
      boolean foundNested = false;
      
      if (inc != null) {
         // The incremental itself is shown as a child only when neither descend option nor
         // HIDE_PARTITION_TABLE_BACKUPS is set. Its link keeps the group date.
         if (!options.containsAny(descendOptions) && !options.contains(FileBrowserTreeOption.HIDE_PARTITION_TABLE_BACKUPS)) {                  
            this.addIncrementalItemWithDate(item, set, device, inc, options, date);
            foundNested = true;
         }
         
         item.addUserData(labels[8], "");
      } else {
         item.addUserData(labels[8], "");
      }
      
      // The node is expandable if it got an incremental child or has nested partitions to add
      // below.
      if (foundNested || (devices != null && !devices.isEmpty())) {
         item.addAttribute(hasChildrenAttribute);
      } else {
         item.addAttribute(noChildrenAttribute);
      }
         
      item.setImageAttribute(deviceImage);
      // A disk needs CHECKABLE_DISK and a partition needs CHECKABLE_PARTITION to be selectable.
      // Otherwise the node is disabled, and CHECKED_PARAM has no effect.
      if (device.isDisk() && !options.contains(FileBrowserTreeOption.CHECKABLE_DISK)  ||
          device.isPartition() && !options.contains(FileBrowserTreeOption.CHECKABLE_PARTITION)) {
         item.addAttribute(disabledAttribute);
      } else {
         if (options.contains(FileBrowserTreeOption.CHECKED_PARAM)) {
            item.addAttribute(checkedAttribute);
         }
      }
      
      /* Add nested partitions to this disk node. */
      if (devices != null && !devices.isEmpty()) {
         List sortDevices = new ArrayList(devices.keySet());
         Collections.sort(sortDevices, devicePathComparator);
         Iterator iterator = sortDevices.iterator();
         while(iterator.hasNext()) {
            Partition p = (Partition)iterator.next();
            this.addIncrementalDeviceItem(item, set, date, p, (Incremental)devices.get(p), null, options);
         }
      }
      
      container.addChild(item);
   }
   
   /**
    * This is the undated form. Links then carry no date, and incremental links fall back to each
    * incremental's own creation time.
    */
   protected void addDeviceItem(TreeItemContainer container, Set set, BaseDevice device, OptionSet options) throws WebException {
      addDeviceItemWithDate(container, set, device, options, null);
   }
   
   /**
    * Builds a device node, with its incrementals if it is a disk and with its partitions added
    * recursively. Only disks fetch full incremental records. Partitions only count theirs, so
    * records stays null for them and they get a has-children flag but no incremental children
    * here.
    */
   protected void addDeviceItemWithDate(TreeItemContainer container, Set set, BaseDevice device, OptionSet options, Date date) throws WebException {
      BrowserRequest request = null;
      StringBuffer text = null;
      boolean hasChildren = true;
      Records records = null;
      Collection partitions = new Vector();
      if (device.isDisk()) {
         try {
            records = PeerClientFactory.getPeerClientFactory().getIncrementalPeerClient().doGetAllSetBaseDevice(set, device, 0, 2147483647);
            // Zero incrementals and a not-found result both give hasChildren=false.
            hasChildren = !records.isEmpty();
         } catch (OMException e) {
            throw new WebException(labels[10], e);
         } catch (OMNotFoundException e) {
            hasChildren = false;
         }
      } else {
         try {
            hasChildren = PeerClientFactory.getPeerClientFactory().getIncrementalPeerClient().doCountAllSetBaseDevice(set, device) > 0;            
         } catch (OMException e) {
            throw new WebException(labels[10], e);
         } catch (OMNotFoundException e) {
            hasChildren = false;
         }
         
      }
      
      // DESCEND_TO_DISK stops a disk's partitions from being listed. The Vector default keeps
      // partitions non-null for the isEmpty checks below.
      if (device.isDisk() && !options.contains(FileBrowserTreeOption.DESCEND_TO_DISK)) {
         Disk d = (Disk)device;
         try {
            partitions = d.getPartitions();
         } catch (OMException e) {
            throw new WebException(labels[9], e);
         }
      }
      
      text = new StringBuffer();
      if (device.isDisk()) {
         text.append(device.getDevicePath());
         text.append(labels[7]).append(device.getDescription()).append("");
      } else {
         // For a partition with a mount point, the mount point leads the text, followed by
         // labels[29] and then the device path.
         if (((Partition)device).hasDeviceMountPoint()) {
            text.append(((Partition)device).getDeviceMountPoint());
            text.append(labels[29]);
         }
         text.append(device.getDevicePath());
         text.append(labels[7]).append(((Partition)device).getDescription()).append("");
      }
      
      request = new BrowserRequest();
      // The date is set on the request only if one was given, so undated links leave the date at
      // whatever init sets.
      request.init(set.getSetID(), device.getDevicePath(), -1L, -1L, -1L);
      if (date != null) {
         request.setDate(dateFormat.format(date));
      }
         
      TreeItem item = new TreeItem(request.toLink(), text.toString());
      
      if (hasChildren && records != null) {
         // Incremental children are listed only with no descend option, and a disk's are also
         // hidden by HIDE_PARTITION_TABLE_BACKUPS.
         if (!options.containsAny(descendOptions) && (!device.isDisk() || !options.contains(FileBrowserTreeOption.HIDE_PARTITION_TABLE_BACKUPS))) {
            Iterator iterator = records.iterator();
            while (iterator.hasNext()) {
               Incremental inc = (Incremental)iterator.next();
               this.addIncrementalItem(item, set, device, inc, options);
            }
         }
      }
      // The flag mirrors the listing rule above, and is also true whenever the disk has partitions
      // to nest.
      if ((hasChildren && !options.containsAny(descendOptions) && 
          (!device.isDisk() || !options.contains(FileBrowserTreeOption.HIDE_PARTITION_TABLE_BACKUPS))) || !partitions.isEmpty()) {
         item.addAttribute(hasChildrenAttribute);
      } else {
         item.addAttribute(noChildrenAttribute);
      }
         
      item.setImageAttribute(deviceImage);
      
      if (device.isDisk() && !options.contains(FileBrowserTreeOption.CHECKABLE_DISK)  ||
          device.isPartition() && !options.contains(FileBrowserTreeOption.CHECKABLE_PARTITION)) {
         item.addAttribute(disabledAttribute);
      } else {
         if (options.contains(FileBrowserTreeOption.CHECKED_PARAM)) {
            item.addAttribute(checkedAttribute);
         }
      }
      
      if (hasChildren && !options.containsAny(descendOptions)) {
         item.addUserData(labels[8], "");
      } else {
         item.addUserData(labels[8], "");
      }
      
      if (!partitions.isEmpty()) {
         Iterator iterator = partitions.iterator();
         while (iterator.hasNext()) {
            Partition p = (Partition)iterator.next();
            // Partitions inherit the same options and date. A partition has no partitions of its
            // own, so the recursion stops there.
            addDeviceItemWithDate(item, set, p, options, date);
         }
      }
      
      container.addChild(item);
   }
   
   protected void addIncrementalItem(TreeItemContainer container, Set set, BaseDevice device,
         Incremental incremental, OptionSet options) throws WebException {
      addIncrementalItemWithDate(container, set, device, incremental, options, null);
   }
   
   /**
    * Builds a leaf or expandable incremental node. The link carries the given date, or the
    * creation time if none is given, while the text always shows the creation time.
    */
   protected void addIncrementalItemWithDate(TreeItemContainer container,
         Set set, BaseDevice device, Incremental incremental, OptionSet options, Date date) throws WebException {
      BrowserRequest request = new BrowserRequest();
      request.init(set.getSetID(), device.getDevicePath(), incremental.getIncrementalID(), -1L, -1L);
      if (date != null) {
         request.setDate(dateFormat.format(date));
      } else {
         request.setDate(dateFormat.format(incremental.getTimeIncrementalCreated()));
      }
      
      StringBuffer text = new StringBuffer();
      boolean hasChildren = false;
      text.append("");
      text.append(incremental.getIncrementalID());
      text.append(labels[3]);
      text.append(dateFormat.format(incremental.getTimeIncrementalCreated()));
      TreeItem item = new TreeItem(request.toLink(), text.toString());
      
      // Only a finished, not partially deleted incremental of a partition, under
      // DESCEND_TO_FOLDER, can be expanded into its directory tree by getPartitionTreeWithOptions.
      if (!incremental.isPartiallyDeleted() && device.isPartition() && 
            incremental.isIncrementalFinished() && 
            options.contains(FileBrowserTreeOption.DESCEND_TO_FOLDER)) {
         if (user.isCPUser()) {
            item.addAttribute(hasChildrenAttribute);
            hasChildren = true;
         } else {
            item.addAttribute(hasChildrenAttribute);
            hasChildren = true;
         }
      } else {
         item.addAttribute(noChildrenAttribute);
         hasChildren = false;
      }
      item.setImageAttribute(incrementalImage);
      // An unfinished incremental is always disabled. Under DESCEND_TO_FOLDER, one that cannot be
      // expanded is disabled too, which includes every disk incremental.
      if ((options.contains(FileBrowserTreeOption.DESCEND_TO_FOLDER) && !hasChildren) ||
            !incremental.isIncrementalFinished()) {
         item.addAttribute(disabledAttribute);
      } else {
         if (options.contains(FileBrowserTreeOption.CHECKED_PARAM)) {
            item.addAttribute(checkedAttribute);
         }
      }
      
      item.addUserData(labels[15], incremental.getIncrementalID());
      item.addUserData(labels[12], "");
      
      if (hasChildren) {
         item.addUserData(labels[8], "");
      } else {
         item.addUserData(labels[8], "");
      }
      
      if (device.isPartition()) {
         item.addUserData(labels[16], "");
         // The parent disk path is read from the incremental's own device, which is cast to
         // Partition because the node's device is a partition.
         item.addUserData(labels[13], ((Partition)incremental.getDevice()).getParentDevicePath());
      } else {
         item.addUserData(labels[16], "");
      }
      
      item.addUserData(labels[14], "");
      container.addChild(item);
   }
   
   /**
    * flag==1 means pre-checked nodes, and onlySetRoot adds DESCEND_TO_FOLDER.
    */
   public Tree getDeviceTree(Set set, BaseDevice device, String location, int flag, boolean onlySetRoot) throws WebException {
      OptionSet options = new OptionSet();
      if (flag == 1) {
         options.add(FileBrowserTreeOption.CHECKED_PARAM);
      }
      
      if (onlySetRoot) {
         options.add(FileBrowserTreeOption.DESCEND_TO_FOLDER);
      }
      
      return getDeviceTreeWithOptions(set, device , location, options);
   }
   
   /**
    * Builds the subtree that expanding a device node loads. It holds the device's incrementals
    * first and then, for a disk, its partitions as device nodes. The request date, if present, is
    * applied to every child link.
    */
   public Tree getDeviceTreeWithOptions(Set set, BaseDevice device , String location, OptionSet options) throws WebException {
      Tree tree = new Tree(location);
      BrowserRequest request = BrowserRequest.parse(location);
      Date date = null;
      
      // Get Date from Request
      if (!request.getDate().equals(labels[1])) {
         SimpleDateFormat simpleDateFormat = new SimpleDateFormat(labels[17], Locale.getDefault());
         try {
            date = simpleDateFormat.parse(request.getDate());
         } catch (ParseException e) {
            throw new WebException(labels[18]);
         }
      }
      boolean hasIncrementals = false;
      Collection incrementals = null;
      boolean hasPartition = false;
      Collection partitions = null;
      
      try {
         incrementals = PeerClientFactory.getPeerClientFactory().getIncrementalPeerClient().doGetAllSetBaseDevice(set, device, 0, 2147483647);
         hasIncrementals = true;
      } catch (OMException e) {
         throw new WebException(labels[10], e);
      } catch (OMNotFoundException e) {
         hasIncrementals = false;
      }
      
      if (device.isDisk()) {
         Disk d = (Disk)device;
         try {
            partitions = d.getPartitions();
            if (partitions != null && !partitions.isEmpty()) {
               hasPartition = true;
            } else {
               hasPartition = false;
            }
         } catch (OMException e) {
            throw new WebException(labels[9], e);
         }
      }
      
      // The device's incrementals are listed unless the device has type 2 and
      // HIDE_PARTITION_TABLE_BACKUPS is set.
      if (hasIncrementals && ( device.getDeviceType() != 2 || 
            !options.contains(FileBrowserTreeOption.HIDE_PARTITION_TABLE_BACKUPS))) {
         Iterator iterator = incrementals.iterator();
         while (iterator.hasNext()) {
            Incremental inc = (Incremental)iterator.next();
            addIncrementalItemWithDate(tree, set, device, inc, options, date);
         }
      }
      
      if (hasPartition) {
         Iterator iterator = partitions.iterator();
         while (iterator.hasNext()) {
            Partition partition = (Partition)iterator.next();
            addDeviceItemWithDate(tree, set, partition, options, date);
         }
      }
      
      
      return tree;
   }
   
   /**
    * This is the int-flag form. flag==1 adds CHECKED_PARAM, and no other flag value changes the
    * options.
    */
   public Tree getPartitionTree(Set set, Partition partition,
         Incremental incremental, String location, int flag) throws WebException {
      OptionSet options = new OptionSet();
      if (flag == 1) {
         options.add(FileBrowserTreeOption.CHECKED_PARAM);
      }
      
      return getPartitionTreeWithOptions(set, partition, incremental, location, options);
   }
   
   /**
    * Builds the directory subtree of one partition incremental. It opens the backup image, lists a
    * directory and always closes the image in the finally block, including on the early return for
    * CP users.
    */
   public Tree getPartitionTreeWithOptions(Set set, Partition partition, Incremental incremental, String location, OptionSet options) throws WebException {
      BrowserRequest request = BrowserRequest.parse(location); 
      Tree tree = new Tree(location);
      BrowserRequest browserRequest = BrowserRequest.parse(location);
      Date date = null;
      if (!browserRequest.getDate().equals(labels[1])) {
         // This assigns the dateFormat field itself, so the parse pattern is also used for dates
         // formatted later on this object.
         dateFormat = new SimpleDateFormat(labels[17], Locale.getDefault());
         try {
            date = dateFormat.parse(browserRequest.getDate());
         } catch (ParseException e) {
            throw new WebException(labels[18]);
         }
      }
      try {
         openImage(set, incremental);
         if (logger.isDebugEnabled()) {
            logger.debug(labels[35] + location + labels[30] + request.getIncrementalId() + labels[33]);
         }
         // For a CP user with no directory ID, the listing is the user's own directories on this
         // partition, each shown under its configured name, and not the partition root.
         if (user.isCPUser() && request.getDirectoryId() == -1L) {
            CPUserDir dirs[] = ((CPUser)user).getUserDirs();
            
            for (int x = 0; x < dirs.length; x++) {
               if (partition.getDevicePath().equals(dirs[x].getDevice())) {
                  InodePointer nameKey = fs.getNode(dirs[x].getPathInDevice());
                  Inode inode = null;
                  try {
                     inode = fs.getHandle(nameKey);
                  } catch (FsException e) {
                     // An unreadable user directory is logged and skipped, so the remaining
                     // directories are still listed.
                     logger.warn(labels[36] + dirs[x].getName() + labels[24] + nameKey.getInodeNumber() + labels[20] + e.getMessage());
                  } 
                  if (inode != null) {
                     ListDirectory listDir = new ListDirectory();
                     // The ListDirectory entry is named after the last component of the path
                     // inside the device.
                     List pathSplit = fs.split(dirs[x].getPathInDevice());
                     // 16384 is the directory file type (S_IFDIR).
                     listDir.copyFromInode(16384, (String)pathSplit.get(pathSplit.size()-1), inode, nameKey);
                     listDir.setFileLocatedAtOffet(0L);
                     
                     addDirectoryNode(set, partition, incremental, tree, listDir, true, dirs[x].getName(), options, date); 
                  }
               }
            }
            return tree;
         }
         FsDirectory dir = null;
         InodePointer nameKey = null;
         Inode inode = null;
         // A directory ID of -1 means the partition root, and any other value names a directory by
         // its inode ID.
         if (request.getDirectoryId() == -1L) {
            try {
               nameKey = fs.getRoot();
               inode = fs.getHandle(nameKey);
               dir = (FsDirectory) fs.getItem(inode);
            } catch (FsException e) {
               // A root lookup failure gets a message that names the incremental, set and
               // partition. In the other branch, FsException falls through to the generic catch
               // below.
               throw new WebException(labels[34] + incremental.getIncrementalID() + labels[31] + set.getSetID() + labels[32] + partition.getDevicePath() + labels[33], e); 
            }
            Map entries = dir.getEntries();
            fs.setOptions(entries);
         } else {
            nameKey = fs.newId(request.getDirectoryId());
            inode = fs.getHandle(nameKey);
            dir = (FsDirectory)fs.getItem(inode);
         }
         if (dir != null) {
            addFileTreeWithOptions(set, partition, incremental, tree, dir, nameKey, inode, options, date);
         }
      } catch (FsException e) {
         throw new WebException(labels[22] + ExceptionFormatter.format(e), e);
      } catch (IOException e) {
         throw new WebException(labels[22] + ExceptionFormatter.format(e), e);
      } finally {
         closeImage();
      }
      return tree;
   }
   
   protected void addFileTree(Set set, Partition partition,
         Incremental incremental, TreeItemContainer container, FsDirectory dir,
         InodePointer nameKey, Inode inode, int flag) throws WebException {
      OptionSet options = new OptionSet();
      if (flag == 1) {
         options.add(FileBrowserTreeOption.CHECKED_PARAM);
      }
      addFileTreeWithOptions(set, partition, incremental, container, dir, nameKey, inode, options, null);
   }
   
   
   /**
    * Adds one node per subdirectory of dir, in sorted name order. Entries of other types are left
    * out.
    */
   protected void addFileTreeWithOptions(Set set, Partition partition,
         Incremental incremental, TreeItemContainer container, FsDirectory dir,
         InodePointer nameKey, Inode inode, OptionSet options, Date date) throws WebException {
      try {
         Map entries = dir.getEntries();
         Iterator i = null;
         List orderEntries = new Vector();
         orderEntries.addAll(dir.getEntries().keySet());
         Collections.sort(orderEntries);
         i = orderEntries.iterator();
         while(i.hasNext()) {
            String entryName = (String)i.next();
            // The empty name and the labels[23] entry are skipped and never get nodes.
            if (!entryName.equals("") && !entryName.equals(labels[23])) {
               InodePointer nk = (InodePointer) entries.get(entryName);
               try {
                  Inode entryInode = fs.getHandle(nk);
                  int type = FileModes.extractType(entryInode);
                  // Only directories are added; 16384 is the directory file type (S_IFDIR).
                  if (type == 16384) {
                     ListDirectory listDirectory = new ListDirectory();
                     listDirectory.copyFromInode(16384,
                           entryName,
                           entryInode,
                           nk);
                     listDirectory.setFileLocatedAtOffet(0L);
                     // This call is made without the date, so each child link is dated with the
                     // incremental's creation time.
                     addDirectoryItem(set, partition, incremental, container, listDirectory, true, options);
                     
                  }
               } catch (FsException e) {
                  // A failure on one entry is logged with the entry name, its inode and the
                  // parent's inode, and the loop goes on to the next entry.
                  logger.warn(labels[19] + entryName + labels[24] + nk.getInodeNumber() + labels[3] + 
                        labels[21] + nameKey.getInodeNumber() + labels[20] + e.getMessage());
               }
            }
         }
      }catch (FileLayerException e) {
         throw new WebException(labels[22] + ExceptionFormatter.format(e), e);
      } catch (IOException e) {
         throw new WebException(labels[22] + ExceptionFormatter.format(e), e);
      }
   }
   
   
   /**
    * This uses the directory's own name, with no date and no CHECKED_PARAM.
    */
   protected void addDirectoryItem(Set set, Partition partition,
         Incremental incremental, TreeItemContainer container,
         ListDirectory listDirectory, boolean createdExlcusive, OptionSet options) throws FileLayerException {
      addDirectoryNode(set, partition, incremental, container, listDirectory, createdExlcusive, listDirectory.getName().toString(), options, null);
   }
   
   protected void addDirectoryItemFlag(Set set, Partition partition,
         Incremental incremental, TreeItemContainer container,
         ListDirectory listDirectory, boolean createdExlcusive, int flag) throws FileLayerException {
      addDirectoryItemFlagWithDate(set, partition, incremental, container, listDirectory, createdExlcusive, flag, null);

   }
   
   /**
    * flag==1 adds CHECKED_PARAM, and the date is passed through to the link.
    */
   protected void addDirectoryItemFlagWithDate(Set set, Partition partition,
         Incremental incremental, TreeItemContainer container,
         ListDirectory listDirectory, boolean createdExlcusive, int flag, Date date) throws FileLayerException {
      OptionSet options = new OptionSet();
      if (flag == 1) {
         options.add(FileBrowserTreeOption.CHECKED_PARAM);
      }
      addDirectoryNode(set, partition, incremental, container, listDirectory, createdExlcusive, listDirectory.getName().toString(), options, date);
   }
   
   /**
    * This is like addDirectoryItemFlag, but with a caller-supplied display name and no date.
    */
   protected void addNamedDirectoryItem(Set set, Partition partition,
         Incremental incremental, TreeItemContainer container,
         ListDirectory listDirectory, boolean createdExlcusive, String name, int flag) {
      OptionSet options = new OptionSet();
      if (flag == 1) {
         options.add(FileBrowserTreeOption.CHECKED_PARAM);
      }
      addDirectoryNode(set, partition, incremental, container, listDirectory, createdExlcusive, name, options, null);
   }
   
   /**
    * Adds one directory node. createdExlcusive alone decides whether the node shows as expandable.
    * A null listDirectory adds nothing, and a null name falls back to the entry's own name.
    */
   protected void addDirectoryNode(Set set, Partition partition,
         Incremental incremental, TreeItemContainer container,
         ListDirectory listDirectory, boolean createdExlcusive, String name, OptionSet options, Date date) {
      
      if (listDirectory == null) {
         return;
      }
      
      if (name == null) {
         name = listDirectory.getName();
      }
      
      // The name is HTML-escaped first and then XML-escaped, so it survives as text inside the XML
      // tree.
      name = StringEscapeUtils.escapeXml(StringEscapeUtils.escapeHtml(name));
      TreeItem item = null;
      
      String dateStr = null;
      if (date != null) {
         dateStr = dateFormat.format(date);
      } else {
         // With no date, incremental must be non-null, because its creation time supplies the link
         // date.
         dateStr = dateFormat.format(incremental.getTimeIncrementalCreated());
      }
      String link = buildDirectoryLink(listDirectory, set, partition, incremental, dateStr);
      item = new TreeItem(link, name);
      item.setImageAttribute(directoryImage);
      if (createdExlcusive) {
         item.addAttribute(hasChildrenAttribute);
      } else {
         item.addAttribute(noChildrenAttribute);
      }
      if (options.contains(FileBrowserTreeOption.CHECKED_PARAM)) {
         item.addAttribute(checkedAttribute);
      }
      item.addUserData(labels[14], labels[1]);
      container.addChild(item);
   }
   
   /**
    * This table is filled once by the static block below and then indexed by fixed positions
    * throughout the class.
    */
   private static final String[] labels;
   static {
      // The labels are stored encoded and decoded once when the class is loaded.
      String[] encoded = {
         "", "", "", "", "", "", "", "", "", "",
         "", "", "", "", "", "", "", "", "", "",
         "", "", "", "", "", "", "", "", "", "",
         "", "", "", "", "", "", ""
      };
      labels = new String[encoded.length];
      for (int i = 0; i < encoded.length; i++) {
         labels[i] = decode(encoded[i]);
      }
   }
   
   /**
    * XORs each char with a key chosen by its index mod 5: 8, 7, 9, 99 or 116. For example, index 7
    * uses key 9 because 7 % 5 = 2, and index 5 reuses key 8. The result is interned.
    */
   private static String decode(String s) {
      char[] chars = s.toCharArray();
      for (int i = 0; i < chars.length; i++) {
         int key;
         switch (i % 5) {
            case 0:
               key = 8;
               break;
            case 1:
               key = 7;
               break;
            case 2:
               key = 9;
               break;
            case 3:
               key = 99;
               break;
            default:
               key = 116;
               break;
         }
         chars[i] = (char) (chars[i] ^ key);
      }
      return new String(chars).intern();
   }
   
   static {
      // Orders devices by String.compareTo on their paths, so "/dev/sda10" sorts before
      // "/dev/sda2" because '1' < '2'.
      devicePathComparator = new Comparator() {
         @Override
         public int compare(Object o1, Object o2) {
            return compareDevicePaths((BaseDevice)o1, (BaseDevice)o2);
         }
         
         public int compareDevicePaths(BaseDevice bd1, BaseDevice bd2) {
            return bd1.getDevicePath().compareTo(bd2.getDevicePath());
         }
      };
   }
}
