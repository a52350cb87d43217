/*
 * Supplies ActiveMQ connection factories for a given broker URL on top of the shared JMS admin
 * base class, running the base-class kill check before each one.
 */
package monterey.venue.jms.activemq;

import java.util.Map;

import javax.jms.ConnectionFactory;

import monterey.venue.jms.spi.AbstractJmsAdmin;

import org.apache.activemq.ActiveMQConnectionFactory;

public class ActiveMqAdmin extends AbstractJmsAdmin {

	public ActiveMqAdmin() {
		super();
	}
	
	public ActiveMqAdmin(Map properties) {
		super(properties);
	}

	@Override
	public ConnectionFactory newConnectionFactory(String brokerUrl) {
		assertNotKilled();
		return new ActiveMQConnectionFactory(brokerUrl);
	}

	@Override
	public void configure(Map properties) {
		
	}
}
