/*
 * Launches redis-server from the path as a child process, as a plain server or as a sentinel, and
 * blocks until it answers PING. The command line is built once in the constructor, so stop then
 * start restarts the same server on the same port and folder.
 */
package com.melmeza.rhmq.redis;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import redis.clients.jedis.Jedis;

/** A real redis-server process on a loopback port, in a data folder of its own. */
public class RedisServer {
	public final int port;
	private final List<String> command = new ArrayList<String>();
	private final File dir;
	private Process process;

	public RedisServer(int port, String... extra) throws Exception {
		this(port, null, extra);
	}

	/** a sentinel on port that watches the master named mymaster on masterPort */
	public static RedisServer sentinel(int port, int masterPort) throws Exception {
		// The trailing 1 is the quorum, so this single sentinel can decide a failover alone.
		return new RedisServer(port, "sentinel monitor mymaster 127.0.0.1 " + masterPort + " 1\n", new String[0]);
	}

	private RedisServer(int port, String sentinelConf, String... extra) throws Exception {
		this.port = port;
		this.dir = Files.createTempDirectory("redis-" + port).toFile();
		command.add("redis-server");
		if (sentinelConf != null) {
			File conf = new File(dir, "sentinel.conf");
			// Sentinel mode reads and rewrites a config file, so port and bind go there rather
			// than on the command line.
			Files.write(conf.toPath(), ("port " + port + "\nbind 127.0.0.1\n" + sentinelConf).getBytes());
			command.addAll(Arrays.asList(conf.getPath(), "--sentinel"));
		} else {
			// --save "" turns off snapshots and --dir keeps any files in the temp folder; extra
			// arguments are appended after these.
			command.addAll(Arrays.asList("--port", "" + port, "--bind", "127.0.0.1", "--save", "", "--dir", dir.getPath()));
			command.addAll(Arrays.asList(extra));
		}
		start();
	}

	public void start() throws Exception {
		// Output and errors go to redis.log in the data folder, where a failed start can be
		// inspected.
		process = new ProcessBuilder(command).directory(dir).redirectErrorStream(true)
				.redirectOutput(new File(dir, "redis.log")).start();
		// Polls PING up to 100 times, 100 ms apart, about 10 seconds, before giving up.
		for (int i = 0; i < 100; i++) {
			try (Jedis jedis = jedis()) {
				jedis.ping();
				return;
			} catch (Exception e) {
				Thread.sleep(100);
			}
		}
		throw new IllegalStateException("redis-server did not start on port " + port);
	}

	public Jedis jedis() {
		return new Jedis("127.0.0.1", port);
	}

	public void stop() throws Exception {
		process.destroy();
		process.waitFor();
	}
}
