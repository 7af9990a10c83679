import com.melmeza.rhmq.api.KafkaDataSource;
import com.melmeza.rhmq.api.RedisDataSource;
import com.melmeza.rhmq.api.SimpleConsumerAgent;
import com.melmeza.rhmq.api.SimpleProducerAgent;
import com.melmeza.rhmq.core.RhmqResult;
import com.melmeza.rhmq.core.TaskDataSource;
import com.melmeza.rhmq.core.executer.BaseTask;

/**
 * Starts a consumer and a producer, pushes two items and waits for a third.
 * Arguments: [memory | redis HOST:PORT | kafka BROKER ZOOKEEPER | kafkaForJdk6 BROKER ZOOKEEPER]
 */
public class Example {
	public static void main(String[] args) throws Exception {
		String type = args.length > 0 ? args[0] : "memory";
		TaskDataSource ds;
		if ("redis".equals(type)) {
			ds = new RedisDataSource();
		} else if (type.startsWith("kafka")) {
			KafkaDataSource kafka = new KafkaDataSource();
			kafka.setType(type);
			kafka.setConsumerGroupName("example-group");
			kafka.setZkConnIp(args[2]);
			kafka.setZkSeesionTimeOutMillies(30000);
			ds = kafka;
		} else {
			ds = new TaskDataSource();
			ds.setType("memory");
		}
		ds.setName("example");
		ds.setServer(args.length > 1 ? args[1] : null);

		SimpleConsumerAgent consumer = new SimpleConsumerAgent((data, progressHandler) -> {
			System.out.println("executer got: " + data);
			return BaseTask.RESULT.SUCCESSFUL;
		});
		consumer.start(2, ds);
		SimpleProducerAgent producer = new SimpleProducerAgent();
		producer.start(ds, 60);
		if (type.startsWith("kafka")) {
			// Kafka consumers start at the newest offset once they have joined their group: give them the time
			Thread.sleep(15000);
		}

		producer.push("hello");
		producer.push("world");
		RhmqResult result = producer.pushAndWait("wait for me", 30000);
		System.out.println("pushAndWait returned: " + result.getExecuteState());

		producer.stop();
		consumer.stop();
		System.exit(0);
	}
}
