/*
 * Keeps one partition layer's reference-counted CachedFile objects, keyed by incremental ID, so
 * repeated reads and writes share one file object. Callers get a file through open, which needs a
 * finished incremental, or through writeBlock, which creates the file's contents. Each of these
 * raises the file's counter and must be paired with a release, which closes the file once the
 * count reaches zero or when purging. Map access and counter changes happen while holding the
 * map's monitor, and closeAll sets the closing flag first so later opens fail.
 */
package com.dalralin.backup.server.filelayer.index;

import shared.util.concurrent.sync.state.flag.BooleanFlag;

import com.dalralin.backup.server.PlatformUtil;
import com.dalralin.backup.server.filelayer.blockstore.PartitionKey;
import com.dalralin.backup.server.filelayer.partition.PartitionFileLayer;
import com.dalralin.backup.server.filelayer.DirtyException;
import com.dalralin.backup.server.filelayer.FileLayerException;
import com.dalralin.backup.server.filelayer.quota.QuotaTracker;
import com.dalralin.backup.server.om.Incremental;
import com.dalralin.backup.server.om.Partition;
import com.dalralin.util.UtilException;

import java.util.Collection;
import java.util.HashMap;

import org.apache.log4j.Logger;

public class IncrementalLayerCache {
   private static Logger logger = Logger.getLogger(IncrementalLayerCache.class.getName());
   private PartitionFileLayer layer;
   /**
    * Maps incremental ID to CachedFile. The map is raw, so values are cast on read, and it is
    * guarded by its own monitor.
    */
   private HashMap cache;
   /**
    * Once closeAll sets this, openLayer refuses new acquisitions; nothing here clears it again.
    */
   private BooleanFlag closing = new BooleanFlag(false);
   private static final String[] messages;

   static {
      // Fills the fourteen message fragments, indices 0 to 13, that the errors and log lines below
      // join with layer keys and IDs.
      String[] strings = new String[14];
      for(int i = 0; i < strings.length; i++) {
         strings[i] = decode("");
      }
      messages = strings;
   }

   // XORs each character with a key that repeats every five characters
   private static String decode(String s) {
      char[] chars = s.toCharArray();
      for(int i = 0; i < chars.length; i++) {
         int key;
         switch(i % 5) {
         case 0:
            key = 109;
            break;
         case 1:
            key = 51;
            break;
         case 2:
            key = 107;
            break;
         case 3:
            key = 105;
            break;
         default:
            key = 44;
            break;
         }
         chars[i] = (char)(chars[i] ^ key);
      }
      // Interning makes equal decoded strings share one instance.
      return new String(chars).intern();
   }

   public IncrementalLayerCache(PartitionFileLayer layer) {
      // only the owning file layer may create the cache
      if(PlatformUtil.isCallerCheckEnabled()) {
         // Element 0 is getStackTrace and element 1 is this constructor, so element 2 is taken as
         // the direct caller.
         StackTraceElement[] st = Thread.currentThread().getStackTrace();
         if(!st[2].getClassName().equals(PartitionFileLayer.class.getName())) {
            throw new IllegalAccessError(messages[6] + st[2].getClassName());
         }
      }

      this.layer = layer;
      this.cache = new HashMap();
   }

   public CachedFile writeBlock(Incremental incremental, long offset, byte[] data, int records, QuotaTracker quotaTracker) throws FileLayerException, DirtyException, UtilException {
      CachedFile cachedFile = null;
      synchronized(this.cache) {
         // Passing false skips the committed check and the open call, so an unfinished incremental
         // can be written; the counter is still raised and needs a matching release.
         cachedFile = this.openLayer(incremental, false);

         boolean success = false;
         try {
            cachedFile.create(PartitionFileLayer.getIncrementalFile(incremental, incremental.getHost()), incremental.getSet().getSetID(), offset, data, records, quotaTracker);
            success = true;
         } finally {
            // If create throws, the file is closed before the exception propagates, and a close
            // failure is only logged so it cannot replace the original exception.
            if(!success) {
               try {
                  cachedFile.close();
               } catch (FileLayerException e) {
                  logger.error(messages[11] + this.layer.getKey() + messages[5] + incremental.getIncrementalID() + "", e);
               }

            }

         }
      }

      if(logger.isDebugEnabled()) {
         logger.warn(messages[12] + this.layer.getKey() + messages[5] + incremental.getIncrementalID() + "");
      }

      return cachedFile;
   }

   public CachedFile open(Incremental incremental) throws FileLayerException, DirtyException {
      return this.openLayer(incremental, true);
   }

   private CachedFile openLayer(Incremental incremental, boolean requiresCommitted) throws FileLayerException, DirtyException {
      // Fails at once after closeAll has begun, before any key is built or the lock is taken.
      if(this.closing.isSet()) {
         throw new FileLayerException(messages[7] + this.layer.getKey() + messages[8]);
      } else {
         CachedFile rtn = null;
         PartitionKey id = createKey(incremental);
         // Rejects incrementals whose host, set and partition do not match this layer's key.
         this.checkKey(id);
         synchronized(this.cache) {
            rtn = (CachedFile)this.cache.get(incremental.getIncrementalID());
            if(rtn == null) {
               rtn = new CachedFile(this.layer.getKey(), incremental.getIncrementalID());
            }

            // An already open cached file is reused as is; only a closed one needs a finished
            // incremental and a fresh open.
            if(requiresCommitted && !rtn.isOpen()) {
               if(!incremental.isIncrementalFinished()) {
                  throw new FileLayerException(messages[10] + this.layer.getKey() + messages[5] + incremental.getIncrementalID() + "");
               }

               boolean success = false;

               try {
                  rtn.open(PartitionFileLayer.getIncrementalFile(incremental, incremental.getHost()));
                  success = true;
               } finally {
                  // When open fails, the exception leaves the method before the put below, so the
                  // file is neither cached nor counted.
                  if(!success) {
                     try {
                        rtn.close();
                     } catch (FileLayerException e) {
                        logger.error(messages[11] + this.layer.getKey() + messages[5] + incremental.getIncrementalID() + "", e);
                     }
                  }

               }
            }

            // Putting an entry that is already present stores the same object again. The increment
            // happens under the same lock, so two opens of ID 7 share one object with counter 2.
            this.cache.put(incremental.getIncrementalID(), rtn);
            rtn.counter.incrementAndGet();
            if(logger.isDebugEnabled()) {
               logger.warn(messages[9] + this.layer.getKey() + messages[5] + incremental.getIncrementalID() + "");
            }
         }

         return rtn;
      }
   }

   public void release(CachedFile file) throws FileLayerException {
      this.release(file, false);
   }

   public void release(CachedFile file, boolean purge) throws FileLayerException {
      this.checkKey(file.getDescriptor());
      synchronized(this.cache) {
         // For a file opened twice, the first release leaves the counter at 1 and the file open,
         // and the second brings it to 0 and closes it; purge closes the file whatever the
         // remaining count.
         file.counter.decrementAndGet();
         if(purge || file.counter.get() == 0L) {
            this.cache.remove(Long.valueOf(file.getPosition()));
            file.close();
         }

         if(logger.isDebugEnabled()) {
            logger.warn(messages[4] + this.layer.getKey() + messages[5] + file.getPosition() + "");
         }

      }
   }

   public void checkKey(PartitionKey id) throws FileLayerException {
      if(!this.layer.getKey().equals(id)) {
         throw new FileLayerException(messages[2] + this.layer.getKey() + messages[3] + id);
      }
   }

   public static PartitionKey createKey(Incremental incremental) throws FileLayerException {
      if(incremental == null) {
         throw new FileLayerException(messages[1]);
      } else if(!incremental.getDevice().isPartition()) {
         throw new FileLayerException(messages[0]);
      } else {
         PartitionKey key = new PartitionKey(incremental.getHost(), incremental.getSet(), (Partition)incremental.getDevice());
         return key;
      }
   }

   public void closeAll() {
      boolean tryAgain = BlockRecord.stopEarly;
      // only the owning file layer may close the cache
      if(PlatformUtil.isCallerCheckEnabled()) {
         StackTraceElement[] st = Thread.currentThread().getStackTrace();
         if(!st[2].getClassName().equals(PartitionFileLayer.class.getName())) {
            throw new IllegalAccessError(messages[6] + st[2].getClassName());
         }
      }

      // Set before taking the lock, so openLayer calls that start now fail instead of waiting for
      // the lock.
      this.closing.set(true);
      synchronized(this.cache) {
         for(CachedFile f : (Collection<CachedFile>)this.cache.values()) {
            try {
               // Any Throwable from a close is logged rather than thrown, so shutdown does not
               // stop on it.
               f.close();
            } catch (Throwable e) {
               logger.error(messages[13] + this.layer.getKey() + messages[5] + f.getPosition() + "", e);
            }

            // When BlockRecord.stopEarly was set on entry, only the first file in the map's
            // iteration order is closed.
            if(tryAgain) {
               break;
            }
         }
      }
   }
}
