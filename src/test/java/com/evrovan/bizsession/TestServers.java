package com.evrovan.bizsession;

import com.evrovan.bizsession.enums.NodeStatus;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.BiConsumer;
import java.util.function.Function;

import org.I0Itec.zkclient.ZkClient;
import org.apache.zookeeper.server.ServerCnxnFactory;
import org.apache.zookeeper.server.ZooKeeperServer;

import redis.clients.jedis.Jedis;

/**
 * Starts the real servers the tests use, on loopback: redis-server and memcached processes on free
 * ports, and an in-process ZooKeeper on the port that the test bizsession.properties names.
 */
public class TestServers {

	public static final String PWD = "test-pwd";
	public static final int ZK_PORT = 42181;
	public static final String ZK = "127.0.0.1:" + ZK_PORT;

	private static final List<Process> started = new ArrayList<Process>();

	static {
		// Tests leave their servers running. This hook destroys every started process when the JVM
		// exits.
		Runtime.getRuntime().addShutdownHook(new Thread(() -> started.forEach(Process::destroy)));
	}

	public static int freePort() throws Exception {
		// Port 0 lets the OS choose a port. The socket closes on return, so the port is free only
		// at the moment it was checked.
		try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			return s.getLocalPort();
		}
	}

	/** A password-protected redis-server; returns once it accepts connections. */
	public static Process redis(int port) throws Exception {
		return redis(port, PWD);
	}

	/** A redis-server with the given password, none when it is null. */
	public static Process redis(int port, String pwd) throws Exception {
		// Passing --save "" and --appendonly no turns off persistence, so nothing carries over
		// between runs.
		return start(port, "redis-server", "--port", "" + port, "--bind", "127.0.0.1", "--save", "", "--appendonly", "no",
				pwd == null ? "--protected-mode" : "--requirepass", pwd == null ? "no" : pwd);
	}

	public static Process memcached(int port) throws Exception {
		// -U 0 turns off the UDP listener. -u root lets it start when run as root.
		return start(port, "memcached", "-u", "root", "-l", "127.0.0.1", "-p", "" + port, "-U", "0");
	}

	private static Process start(int port, String... command) throws Exception {
		Process p = new ProcessBuilder(command).redirectErrorStream(true)
				.redirectOutput(new File("target/" + command[0] + "-" + port + ".log")).start();
		started.add(p);
		// The server counts as ready once a TCP connect succeeds. Refused connects throw, and
		// await retries them for up to 10 s.
		await(() -> {
			try (Socket s = new Socket()) {
				s.connect(new InetSocketAddress("127.0.0.1", port), 200);
				return true;
			}
		}, 10);
		return p;
	}

	public static void stop(Process p) throws InterruptedException {
		p.destroy();
		p.waitFor();
	}

	/**
	 * Fills a pool with eight idle connections to the key's node, then has that redis-server close
	 * its clients' connections, as a quick restart does.
	 */
	public static void dropPooledConnections(Function<String, Jedis> lend, BiConsumer<String, Jedis> giveBack, String key)
			throws Exception {
		List<Jedis> lent = new ArrayList<Jedis>();
		for (int i = 0; i < 8; i++) {
			lent.add(lend.apply(key));
		}
		lent.forEach(jedis -> giveBack.accept(key, jedis));
		// The port is taken from the first lent connection. All eight target the same node because
		// they share the key.
		new ProcessBuilder("redis-cli", "-p", "" + lent.get(0).getClient().getPort(), "-a", PWD, "--no-auth-warning", "client",
				"kill", "type", "normal").start().waitFor();
	}

	/** A connection to a test redis-server, on the given database. */
	public static Jedis jedis(int port, int db) {
		Jedis jedis = new Jedis("127.0.0.1", port);
		jedis.auth(PWD);
		jedis.select(db);
		return jedis;
	}

	public static ServerCnxnFactory zookeeper() throws Exception {
		File dir = Files.createTempDirectory("zk").toFile();
		// Snapshots and logs share one temp dir. 100 is the per-client connection cap, and 2000 ms
		// is the tick time.
		ServerCnxnFactory factory = ServerCnxnFactory.createFactory(ZK_PORT, 100);
		factory.startup(new ZooKeeperServer(dir, dir, 2000));
		return factory;
	}

	/** Registers a redis node under /bizsession as an operator does with ZkClient. */
	public static void register(ZkClient zk, String name, int port, NodeStatus status) {
		String node = "/bizsession/" + name;
		// true creates the parent nodes, so /bizsession need not exist beforehand.
		zk.createPersistent(node, true);
		write(zk, node + "/node-ip", "127.0.0.1");
		write(zk, node + "/node-port", port);
		write(zk, node + "/node-weight", 1);
		write(zk, node + "/node-password", PWD);
		// Port, weight and status are stored as Integers, because ZookeeperClient unboxes them to
		// int when reading.
		write(zk, node + "/node-status", status.getId());
	}

	public static void write(ZkClient zk, String path, Object data) {
		if (zk.exists(path)) {
			zk.writeData(path, data);
		} else {
			zk.createPersistent(path, data);
		}
	}

	/** Polls the condition until it holds; fails after the deadline. */
	public static void await(Callable<Boolean> condition, int seconds) throws Exception {
		long deadline = System.currentTimeMillis() + seconds * 1000L;
		while (true) {
			try {
				if (condition.call()) {
					return;
				}
			} catch (Exception e) {
				// Before the deadline, an exception just means the condition is not met yet.
				if (System.currentTimeMillis() > deadline) {
					throw e;
				}
			}
			if (System.currentTimeMillis() > deadline) {
				throw new AssertionError("condition not met in " + seconds + " s");
			}
			Thread.sleep(100);
		}
	}
}
