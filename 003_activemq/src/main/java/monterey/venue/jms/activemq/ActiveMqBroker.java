/*
 * Runs an embedded, non-persistent ActiveMQ broker on localhost, created through a nested factory
 * that passes ports 61616 and 1099 and the properties to its base class and hands each new broker
 * to addBroker. The constructor configures the BrokerService and its TCP connector; start and
 * shutdown share the started flag.
 */
package monterey.venue.jms.activemq;

import com.google.common.collect.ImmutableMap;

import java.net.URI;
import java.util.Map;

import monterey.venue.jms.spi.AbstractBroker;

import org.apache.activemq.broker.BrokerService;

public class ActiveMqBroker extends AbstractBroker<ActiveMqBroker, ActiveMqAdmin>{
	
	public static class ActiveMqBrokerFactory extends AbstractBrokerFactory<ActiveMqBroker, ActiveMqAdmin>{
		public ActiveMqBrokerFactory() {
			this(ImmutableMap.<String,String>of());
		}
		public ActiveMqBrokerFactory(Map<String,String> properties) {
			super(61616, 1099, properties);
		}
		
		@Override
		public ActiveMqBroker newBroker(int port, int jmxPort) throws Exception {
			ActiveMqBroker result = new ActiveMqBroker(this, port, jmxPort, properties);
			addBroker(result);
			return result;
		}
		
		@Override		
		public ActiveMqAdmin newEmptyJmsAdmin() {
			return new ActiveMqAdmin(properties);
		}
		
		@Override
		public int findBrokerPort(String url) throws Exception {
			URI uri = new URI(url);
			return uri.getPort();
		}
	}

	public static final String ACTIVE_MQ_URL_FMT = "tcp://localhost:%d";
	
	private BrokerService broker = new BrokerService();	
	
	public ActiveMqBroker(
			ActiveMqBrokerFactory factory,
			int port, 
			int jmxPort,
			Map<String,String> properties) throws Exception {
		super(factory, port, jmxPort, properties);		
		// Id and name both come from the base-class uid, so uid 3 gives broker3.
		broker.setBrokerId("broker" + this.uid);
		broker.setBrokerName("broker" + this.uid);
		//Do not persist
		broker.setPersistent(false);
		
		//Configure JMX
		if (jmxPort > 0){
			// A positive JMX port gives the broker its own MBean server without a remote
			// connector; zero or negative turns JMX off.
			broker.getManagementContext().setCreateConnector(false);
			broker.getManagementContext().setCreateMBeanServer(true);
		}
		else{
			broker.setUseJmx(false);
		}
		
		//Memory limit = .25GB
		broker.getSystemUsage().getMemoryUsage().setLimit(1024 * 1024 * 256);
		broker.addConnector(getUrl());
		broker.deleteAllMessages();
	}

	@Override
	public String getUrl() {
		return String.format(ACTIVE_MQ_URL_FMT, port);
	}

	@Override
	public void shutdown() throws Exception {
		// Only a call that finds the broker started does the stop; ports are released in finally
		// even if stopping throws.
		if (started.compareAndSet(true, false)){
			try{
				broker.deleteAllMessages();
				broker.stop();
				broker.waitUntilStopped();
			}
			finally{
				releasePorts();
			}
		}
	}

	@Override
	public void start() throws Exception {
		// A second start without a shutdown in between throws; waitUntilStarted blocks until
		// startup completes.
		if (started.compareAndSet(false, true)){
			broker.start();
			broker.waitUntilStarted();
		}
		else{
			throw new IllegalStateException("Broker already started");
		}
	}
}
