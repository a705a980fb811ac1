import com.evrovan.bizsession.SessionClient;
import com.evrovan.bizsession.client.SessionClientFactory;

import org.I0Itec.zkclient.ZkClient;

/**
 * The library's short example. As an operator, registers a running redis-server under /bizsession;
 * as a user, takes the session client from the factory and writes, reads and deletes a session.
 * Arguments: ZooKeeper address (the one bizsession.properties names), redis port, redis password.
 */
public class SessionExample {

	public static void main(String[] args) {
		// args[0] is the ZooKeeper address, args[1] the redis port and args[2] its password; fewer
		// arguments stop the run before anything is registered.
		ZkClient zk = new ZkClient(args[0]);
		String node = "/bizsession/node-1";
		// Deleting first lets a rerun succeed, because the child createPersistent calls below fail
		// when their nodes already exist.
		zk.deleteRecursive(node);
		zk.createPersistent(node, true);
		zk.createPersistent(node + "/node-ip", "127.0.0.1");
		zk.createPersistent(node + "/node-port", Integer.parseInt(args[1]));
		zk.createPersistent(node + "/node-weight", 1);
		zk.createPersistent(node + "/node-password", args[2]);
		zk.createPersistent(node + "/node-status", 0);
		zk.close();

		// Must come after registration, since the first getSessionClient call reads the node list
		// from ZooKeeper.
		SessionClient client = SessionClientFactory.getFactory().getSessionClient();
		client.hset("example-sid", "user", "alice");
		client.hset("example-sid", "visits", 3);
		System.out.println("session example-sid: " + client.hmget("example-sid"));
		client.del("example-sid");
		System.out.println("after del: " + client.hmget("example-sid"));
		// the cluster client keeps a ping thread running
		System.exit(0);
	}
}
