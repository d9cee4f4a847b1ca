/*
 * Loads the run host's backup set, then either handles every enabled partition of that host or
 * only the named one. For each partition it repairs the partition file layer and, when the set's
 * last incremental on it is not the last finished one, runs a LegacyCleanupPartitionWorker on that
 * partition's device path in the same thread. doWork must run first because it fills host and set,
 * which the partition methods read. Lookup failures become ServerExceptions carrying table
 * messages, logged with the task run id.
 */
package com.dalralin.backup.server.task.worker;

import com.dalralin.backup.server.filelayer.partition.FileLayerFactory;
import com.dalralin.backup.server.filelayer.partition.PartitionFileLayer;
import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.Incremental;
import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.backup.server.om.Partition;
import com.dalralin.backup.server.om.Set;
import com.dalralin.backup.server.om.TaskRun;
import com.dalralin.backup.server.om.client.PeerClientFactory;
import com.dalralin.backup.server.task.TaskSignal;
import com.dalralin.backup.server.task.log.TaskLog4JMsg;
import com.dalralin.backup.server.task.worker.cleanup.LegacyCleanupPartitionWorker;
import com.dalralin.util.ServerException;
import com.dalralin.util.om.Records;

import java.util.Iterator;
import java.util.Vector;

import org.apache.log4j.Logger;

public class SetPartitionWorker extends TaskWorker {
	private static Logger logger;
	protected long setId;
	/**
	 * Null selects all enabled partitions of the host.
	 */
	protected String partitionName;
	/**
	 * Set and host stay null until doWork loads them.
	 */
	protected Set set;
	protected Host host;
	private static final String[] messages;
	
	public SetPartitionWorker(TaskSignal signal, TaskRun run, long setId, String partitionName) {
		super(signal, run);
		this.setId=setId;
		this.partitionName=partitionName;
	}
	
	@Override
	public void doWork() throws ServerException, InterruptedException {
		// Read once at the start and reused for every branch below.
		int flag = TaskWorker.stopFlag;
		try{
		host=run.getHost();
	    try {
			// Both the remote failure and the not-found case are logged with the task run id and
			// rethrown as ServerException; only the not-found message includes setId.
			set=PeerClientFactory.getPeerClientFactory().getSetPeerClient().doGetByPK(setId, host);
		} catch (OMException e) {
			ServerException wrapped=new ServerException(messages[4],e);
			logger.error(new TaskLog4JMsg(run.getTaskRunID(),wrapped.getMessage()));
			throw wrapped;
		} catch (OMNotFoundException e) {
			ServerException wrapped=new ServerException(messages[6]+setId+messages[8],e);
			logger.error(new TaskLog4JMsg(run.getTaskRunID(),wrapped.getMessage()));
			throw wrapped;
		}
		// The task signal is checked before partition work starts.
		signal.checkInterrupt();
		// With the captured flag non-zero, all partitions are processed and then the named one as
		// well.
		if(partitionName==null){
			processPartitions();
			if(flag!=0){
				processPartitionNamed(partitionName);
			}
		} else {
			processPartitionNamed(partitionName);
		}
		
		// The run may be marked in error by partition work; with the flag at zero the success
		// message is then not logged.
		if(run.isError()){
			logger.error(new TaskLog4JMsg(run.getTaskRunID(),messages[3]));
			if(flag==0){
				return;
			}
		}
		logger.info(new TaskLog4JMsg(run.getTaskRunID(),messages[5]));
		}catch(ServerException e) {
			if(logger.isDebugEnabled()){
				logger.debug(messages[7]);
			}
			throw e;
		}
		
	}
	
	private void processPartitions() throws InterruptedException, ServerException {
		int flag = TaskWorker.stopFlag;
		Records partitionRecords=null;
		Partition partition=null;
		try {
			// Requests from offset 0 with Integer.MAX_VALUE as the limit, so all enabled
			// partitions come back in one call.
			partitionRecords= PeerClientFactory.getPeerClientFactory().getPartitionPeerClient().doGetAllHostEnabled(host, 0, Integer.MAX_VALUE);
		} catch (OMException e) {
			throw new ServerException(messages[2],e);
		} catch (OMNotFoundException e) {
			logger.info(new TaskLog4JMsg(run.getTaskRunID(),messages[1]));
		}
		signal.checkInterrupt();
		if(partitionRecords!=null){
		    // The signal is checked before each partition, and each element is cast to Partition.
		    for (Iterator iterator = partitionRecords.iterator(); iterator.hasNext();) {
		      signal.checkInterrupt();
		      partition = (Partition) iterator.next();
		      processPartition(partition);
		      if(flag!=0){
		    	  break;
		      }
		    }
		}
	}
	
	/**
	 * Unlike the list case, a missing partition here is an error, reported with the same message
	 * as a remote failure.
	 */
	private void processPartitionNamed(String devicePath) throws InterruptedException, ServerException {
		Partition partition=null;
		try {
			partition= PeerClientFactory.getPeerClientFactory().getPartitionPeerClient().doGetByPK(devicePath,host);
		} catch (OMException e) {
			throw new ServerException(messages[2],e);
		} catch (OMNotFoundException e) {
			throw new ServerException(messages[2],e);
		}
		signal.checkInterrupt();
		processPartition(partition);
	}


	protected void processPartition(Partition partition) throws ServerException, InterruptedException{
		// The file layer is released in the finally block, so it is released even when repair
		// throws.
		PartitionFileLayer blockTableFileLayer = FileLayerFactory.getInstance().open(host,set, partition, false);
	    try {
	    	blockTableFileLayer.repair();
		}finally{
			FileLayerFactory.getInstance().release(blockTableFileLayer);
		}
	    Incremental incremental=null;
	    try{
	    	// A missing incremental leaves it null, so no cleanup runs.
	    	incremental=partition.getLastIncrementalForSet(set);
	    }catch(OMNotFoundException e){
	    	// Ignore
	    }
	    if(incremental!=null){
	    	// Cleanup runs only when a last incremental exists and is not the last finished one.
	    	if(!incremental.isLastFinishedIncremental()){
	    		logger.info(new TaskLog4JMsg(run.getTaskRunID(),messages[0]));
	    		// The cleanup worker takes a list of device paths; here it holds only this
	    		// partition's path.
	    		Vector devicePaths=new Vector();
	    		devicePaths.add(partition.getDevicePath());
	    		LegacyCleanupPartitionWorker legacyCleanupPartitionWorker=new LegacyCleanupPartitionWorker(signal, run, devicePaths);
	    		// Runs synchronously with the same signal and run, so its errors and interrupts
	    		// propagate out of processPartition.
	    		legacyCleanupPartitionWorker.doWork();
	    	}
	    }
	}
	
	// Decodes the message table.
	static {
		// Nine slots: the first pass, with step -1, fills index 0 through the default case; steps
		// 0 to 7 then fill indexes 1 to 8.
		String[] decoded=new String[9];
		int index=0;
		String encoded="";
		int step=-1;
		decode: while (true) {
			char[] chars=encoded.toCharArray();
			int length=chars.length;
			int pos=0;
			boolean pending=length==1;
			while (true) {
				if(pending){
					int key;
					switch(pos%5){
						case 0:
							key=77;
							break;
						case 1:
							key=68;
							break;
						case 2:
							key=74;
							break;
						case 3:
							key=110;
							break;
						default:
							key=75;
							break;
					}
					chars[pos]=(char)(chars[pos]^key);
					pos++;
					pending=false;
					continue;
				}
				if(length<=pos){
					String s=new String(chars).intern();
					switch(step){
						case 0:
							decoded[index]=s;
							index=2;
							encoded="";
							step=1;
							continue decode;
						case 1:
							decoded[index]=s;
							index=3;
							encoded="";
							step=2;
							continue decode;
						case 2:
							decoded[index]=s;
							index=4;
							encoded="";
							step=3;
							continue decode;
						case 3:
							decoded[index]=s;
							index=5;
							encoded="";
							step=4;
							continue decode;
						case 4:
							decoded[index]=s;
							index=6;
							encoded="";
							step=5;
							continue decode;
						case 5:
							decoded[index]=s;
							index=7;
							encoded="";
							step=6;
							continue decode;
						case 6:
							decoded[index]=s;
							index=8;
							encoded="";
							step=7;
							continue decode;
						case 7:
							decoded[index]=s;
							break decode;
						default:
							decoded[index]=s;
							index=1;
							encoded="";
							step=0;
							continue decode;
					}
				}
				pending=true;
			}
		}
		messages=decoded;
		// Messages and logger are static fields set only in this block.
		logger= Logger.getLogger(SetPartitionWorker.class.getName());
	}
}
