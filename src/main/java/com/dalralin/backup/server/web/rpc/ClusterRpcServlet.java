/*
 * Serves XML-RPC over HTTP for a cluster node, on top of RpcServlet and the Apache XML-RPC server.
 * newXmlRpcHandlerMapping chooses which interfaces get implementation classes from the roles
 * BUServer reports: the echo handler is always added, a large set only on a control server, the
 * worker handler on a worker, and the node client on cluster members or workers. Values pass
 * through RecordsTypeFactory with extensions enabled, and one StaticCredentialHandler guards the
 * mapping. POST requests go to the inherited XML-RPC handling, GET returns fixed text, and
 * sendXmlRpcException writes a fault body itself.
 */
package com.dalralin.backup.server.web.rpc;

import com.dalralin.backup.server.BUServer;
import com.dalralin.backup.server.cluster.client.ClusterNodeClient;
import com.dalralin.backup.server.cluster.client.ClusterNodeClientImpl;
import com.dalralin.backup.server.cluster.client.ControlServerClient;
import com.dalralin.backup.server.cluster.client.ControlServerClientImpl;
import com.dalralin.backup.server.cluster.client.WorkerServerClient;
import com.dalralin.backup.server.cluster.client.WorkerServerClientImpl;
import com.dalralin.backup.server.cron.client.CrontabClient;
import com.dalralin.backup.server.cron.client.CrontabClientImpl;
import com.dalralin.backup.server.cron.client.HostLockManagerClient;
import com.dalralin.backup.server.cron.client.HostLockManagerClientImpl;
import com.dalralin.backup.server.keycheck.client.KeyCheckClient;
import com.dalralin.backup.server.keycheck.client.KeyCheckClientImpl;
import com.dalralin.backup.server.om.client.BaseDevicePeerClient;
import com.dalralin.backup.server.om.client.BaseDevicePeerClientImpl;
import com.dalralin.backup.server.om.client.ClusterNodePeerClient;
import com.dalralin.backup.server.om.client.ClusterNodePeerClientImpl;
import com.dalralin.backup.server.om.client.DiskPeerClient;
import com.dalralin.backup.server.om.client.DiskPeerClientImpl;
import com.dalralin.backup.server.om.client.HostPeerClient;
import com.dalralin.backup.server.om.client.HostPeerClientImpl;
import com.dalralin.backup.server.om.client.IncrementalPeerClient;
import com.dalralin.backup.server.om.client.IncrementalPeerClientImpl;
import com.dalralin.backup.server.om.client.MYSQLIncrementalPeerClient;
import com.dalralin.backup.server.om.client.MYSQLIncrementalPeerClientImpl;
import com.dalralin.backup.server.om.client.MYSQLInstancePeerClient;
import com.dalralin.backup.server.om.client.MYSQLInstancePeerClientImpl;
import com.dalralin.backup.server.om.client.OMDataFilePeerClient;
import com.dalralin.backup.server.om.client.OMDataFilePeerClientImpl;
import com.dalralin.backup.server.om.client.PartitionPeerClient;
import com.dalralin.backup.server.om.client.PartitionPeerClientImpl;
import com.dalralin.backup.server.om.client.PeerClient;
import com.dalralin.backup.server.om.client.PeerClientImpl;
import com.dalralin.backup.server.om.client.ScheduledTaskPeerClient;
import com.dalralin.backup.server.om.client.ScheduledTaskPeerClientImpl;
import com.dalralin.backup.server.om.client.SetPeerClient;
import com.dalralin.backup.server.om.client.SetPeerClientImpl;
import com.dalralin.backup.server.om.client.StorageDiskPeerClient;
import com.dalralin.backup.server.om.client.StorageDiskPeerClientImpl;
import com.dalralin.backup.server.om.client.StoragePoolPeerClient;
import com.dalralin.backup.server.om.client.StoragePoolPeerClientImpl;
import com.dalralin.backup.server.om.client.TaskRunPeerClient;
import com.dalralin.backup.server.om.client.TaskRunPeerClientImpl;
import com.dalralin.backup.server.om.client.UserHostPermissionsPeerClient;
import com.dalralin.backup.server.om.client.UserHostPermissionsPeerClientImpl;
import com.dalralin.backup.server.om.client.UserPeerClient;
import com.dalralin.backup.server.om.client.UserPeerClientImpl;
import com.dalralin.backup.server.om.client.UserUserPermissionsPeerClient;
import com.dalralin.backup.server.om.client.UserUserPermissionsPeerClientImpl;
import com.dalralin.backup.server.om.client.UserVolumePermissionsPeerClient;
import com.dalralin.backup.server.om.client.UserVolumePermissionsPeerClientImpl;
import com.dalralin.backup.server.om.client.VolumePeerClient;
import com.dalralin.backup.server.om.client.VolumePeerClientImpl;
import com.dalralin.backup.server.web.rpc.test.Echo;
import com.dalralin.backup.server.web.rpc.test.EchoImpl;
import com.dalralin.backup.server.web.screens.BackupStats.ScreenState;
import com.dalralin.util.xmlrpc.ClassHandlerMapping;
import com.dalralin.util.xmlrpc.RpcServlet;

import java.io.IOException;
import java.io.InputStream;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.common.TypeFactory;
import org.apache.xmlrpc.server.XmlRpcHandlerMapping;
import org.apache.xmlrpc.webserver.XmlRpcServletServer;

public class ClusterRpcServlet extends RpcServlet {
	private static Logger logger;
	private static final long serialVersionUID = 1L;
	private static final String[] decodedStrings;

	static {
		// Methods read this table by position, so an entry cannot be moved without changing every
		// index that uses it.
		String[] strings = new String[23];
		strings[0] = decodeString("");
		strings[1] = decodeString("");
		strings[2] = decodeString("");
		strings[3] = decodeString("");
		strings[4] = decodeString("");
		strings[5] = decodeString("");
		strings[6] = decodeString("");
		strings[7] = decodeString("");
		strings[8] = decodeString("");
		strings[9] = decodeString("");
		strings[10] = decodeString("");
		strings[11] = decodeString("");
		strings[12] = decodeString("");
		strings[13] = decodeString("");
		strings[14] = decodeString("");
		strings[15] = decodeString("");
		strings[16] = decodeString("");
		strings[17] = decodeString("");
		strings[18] = decodeString("");
		strings[19] = decodeString("");
		strings[20] = decodeString("");
		strings[21] = decodeString("");
		strings[22] = decodeString("");
		decodedStrings = strings;
		logger = Logger.getLogger(ClusterRpcServlet.class.getName());
	}

	@Override
	protected TypeFactory newTypeFactory(XmlRpcServletServer server) {
		// A new RecordsTypeFactory is made for the given server and decides how values are turned
		// to and from XML-RPC data.
		return new RecordsTypeFactory(server);
	}

	@Override
	protected boolean isEnabledForExtensions() {
		// Returning true enables Apache XML-RPC's vendor extensions, which the calling side has to
		// be configured to match.
		return true;
	}

	@Override
	protected XmlRpcHandlerMapping newXmlRpcHandlerMapping()
			throws XmlRpcException {
		// Each key is an interface's class name, so the handler a caller reaches is chosen by that
		// name.
		ClassHandlerMapping mapping = new ClassHandlerMapping();
		// Echo is registered for every role, so any node running this servlet can answer it.
		mapping.addHandler(Echo.class.getName(), EchoImpl.class);

		// The role checks are separate ifs, so a node that is both a control server and a worker
		// gets both sets of handlers.
		if(BUServer.isControlServer()){
			/* Peer Clients */
			mapping.addHandler(PeerClient.class.getName(), PeerClientImpl.class);
			mapping.addHandler(DiskPeerClient.class.getName(), DiskPeerClientImpl.class);
			mapping.addHandler(BaseDevicePeerClient.class.getName(), BaseDevicePeerClientImpl.class);
			mapping.addHandler(HostPeerClient.class.getName(), HostPeerClientImpl.class);
			mapping.addHandler(IncrementalPeerClient.class.getName(), IncrementalPeerClientImpl.class);
			mapping.addHandler(OMDataFilePeerClient.class.getName(), OMDataFilePeerClientImpl.class);
			mapping.addHandler(PartitionPeerClient.class.getName(), PartitionPeerClientImpl.class);
			mapping.addHandler(ScheduledTaskPeerClient.class.getName(), ScheduledTaskPeerClientImpl.class);
			mapping.addHandler(SetPeerClient.class.getName(), SetPeerClientImpl.class);
			mapping.addHandler(StorageDiskPeerClient.class.getName(), StorageDiskPeerClientImpl.class);
			mapping.addHandler(StoragePoolPeerClient.class.getName(), StoragePoolPeerClientImpl.class);
			mapping.addHandler(TaskRunPeerClient.class.getName(), TaskRunPeerClientImpl.class);
			mapping.addHandler(UserHostPermissionsPeerClient.class.getName(), UserHostPermissionsPeerClientImpl.class);
			mapping.addHandler(UserPeerClient.class.getName(), UserPeerClientImpl.class);
			mapping.addHandler(UserUserPermissionsPeerClient.class.getName(), UserUserPermissionsPeerClientImpl.class);
			mapping.addHandler(UserVolumePermissionsPeerClient.class.getName(), UserVolumePermissionsPeerClientImpl.class);
			mapping.addHandler(VolumePeerClient.class.getName(), VolumePeerClientImpl.class);
			mapping.addHandler(ClusterNodePeerClient.class.getName(), ClusterNodePeerClientImpl.class);
			/*MYSQL stuff*/
			mapping.addHandler(MYSQLInstancePeerClient.class.getName(), MYSQLInstancePeerClientImpl.class);
			mapping.addHandler(MYSQLIncrementalPeerClient.class.getName(), MYSQLIncrementalPeerClientImpl.class);
			/*Key Check Client*/
			mapping.addHandler(KeyCheckClient.class.getName(), KeyCheckClientImpl.class);
			/*Scheduler Stuff*/
			mapping.addHandler(CrontabClient.class.getName(),CrontabClientImpl.class);
			mapping.addHandler(HostLockManagerClient.class.getName(),HostLockManagerClientImpl.class);
			mapping.addHandler(ControlServerClient.class.getName(),ControlServerClientImpl.class);
		}
		if(BUServer.isWorkerServer()){
			mapping.addHandler(WorkerServerClient.class.getName(),WorkerServerClientImpl.class);
		}
		
		// A worker gets ClusterNodeClient even when isClusterMember is false.
		if(BUServer.isClusterMember() || BUServer.isWorkerServer()){
			mapping.addHandler(ClusterNodeClient.class.getName(),ClusterNodeClientImpl.class);
		}
		
		// One StaticCredentialHandler is set on the mapping that is returned, covering every
		// handler added above.
		mapping.setAuthenticationHandler(new StaticCredentialHandler());
		return mapping;
	}
	
	@Override
	public void doPost(HttpServletRequest req,HttpServletResponse resp)throws IOException, ServletException{
		if(logger.isDebugEnabled()){
			// Only the request object's string form is logged; the body is left unread for the
			// XML-RPC parser.
			logger.debug(decodedStrings[0]+req);
		}
		super.doPost(req,resp);
	}
	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		// A browser visiting this URL gets 200 OK, which also helps verify that the server is up.
		resp.setStatus(HttpServletResponse.SC_OK);
		// The response text is decodedStrings[1]; no XML-RPC handling takes place for GET.
		resp.getWriter().write(decodedStrings[1]);
	}
	
	protected void logRequest(HttpServletRequest req) throws IOException{
		InputStream in = req.getInputStream();
		// The buffer is sized by available(), so it holds as many bytes as the stream reports
		// ready at that moment.
		byte readBytes[] = new byte[in.available()];
		in.read(readBytes);
		logger.debug(decodedStrings[2]+ new String(readBytes));
		// reset is called on the stream from getInputStream again, so the body can be read a
		// second time after logging.
		req.getInputStream().reset();
	}
	protected void sendXmlRpcException(HttpServletResponse resp,XmlRpcException e) throws IOException{
		// The flag is read once, before the response is written, and decides whether the error
		// counter is bumped afterwards.
		boolean incrementErrors = ServiceRegistry.forceConfig;
		StringBuffer out = new StringBuffer();
		// The body is joined from table fragments in a fixed order, with the numeric fault code
		// and the escaped message put in at two points; some fragments, such as 18 and 22, appear
		// twice, so the order and repeats must be kept.
		out
			.append(decodedStrings[5])
			.append(decodedStrings[6])
			.append(decodedStrings[11])
			.append(decodedStrings[8])
			.append(decodedStrings[4])
			.append(decodedStrings[18])
			.append(decodedStrings[13])
			.append(decodedStrings[17]).append(e.code).append(decodedStrings[16])
			.append(decodedStrings[22])
			.append(decodedStrings[18])
			.append(decodedStrings[7])
			.append(decodedStrings[15]).append(escapeXml(e.getMessage())).append(decodedStrings[20])
			.append(decodedStrings[22])
			.append(decodedStrings[12])
			.append(decodedStrings[14])
			.append(decodedStrings[19])
			.append(decodedStrings[3]);
		// The length, type and header are set before anything is written, because headers cannot
		// change once the body has started.
		resp.setContentLength(out.length());
		resp.setContentType(decodedStrings[21]);
		// Both the header name and its value come from the table.
		resp.setHeader(decodedStrings[10],decodedStrings[9]);
		resp.getWriter().write(out.toString());
		if(incrementErrors){
			// ScreenState.errorCount is a static counter shared across requests.
			ScreenState.errorCount++;
		}
	}

	// Escapes XML markup characters so the fault message cannot alter the response document
	private static String escapeXml(String text) {
		// A null message comes back as null, and StringBuffer.append then writes the four
		// characters "null" into the body.
		if (text == null) {
			return null;
		}
		StringBuffer escaped = new StringBuffer(text.length());
		for (int pos = 0; pos < text.length(); pos++) {
			char c = text.charAt(pos);
			// Only &, < and > are replaced; for example "a<b & c" becomes "a&lt;b &amp; c", and
			// any other character is copied unchanged.
			switch (c) {
				case '&':
					escaped.append("&amp;");
					break;
				case '<':
					escaped.append("&lt;");
					break;
				case '>':
					escaped.append("&gt;");
					break;
				default:
					escaped.append(c);
					break;
			}
		}
		return escaped.toString();
	}

	// XORs each character with a repeating five-value key
	private static String decodeString(String encoded) {
		char[] chars = encoded.toCharArray();
		int pos = 0;
		if (chars.length > 0) do {
			int key;
			// Works like the decoder in ClusterProperties but with its own five key values, chosen
			// by pos % 5.
			switch (pos % 5) {
				case 0:
					key = 25;
					break;
				case 1:
					key = 121;
					break;
				case 2:
					key = 123;
					break;
				case 3:
					key = 40;
					break;
				default:
					key = 125;
					break;
			}
			// XOR with the same key undoes itself, so the step turns back into the input when it
			// is applied twice.
			chars[pos] = (char) (chars[pos] ^ key);
			pos++;
		} while (pos < chars.length);
		return new String(chars).intern();
	}
}
