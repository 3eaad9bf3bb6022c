import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.mule.module.http.api.client.HttpRequestOptionsBuilder.newOptions;

import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.mule.DefaultMuleMessage;
import org.mule.api.MuleContext;
import org.mule.api.MuleMessage;
import org.mule.api.client.MuleClient;
import org.mule.config.spring.SpringXmlConfigurationBuilder;
import org.mule.construct.Flow;
import org.mule.context.DefaultMuleContextFactory;

// One Mule context for the class: Esper's default engine outlives it. The consumer flow is stopped
// so that complex events stay on its VM queue.
public class NetworkCepTest {
	private static MuleContext muleContext;
	private static MuleClient client;

	@BeforeClass
	public static void startMule() throws Exception {
		muleContext = new DefaultMuleContextFactory().createMuleContext(new SpringXmlConfigurationBuilder("mule-config.xml"));
		muleContext.start();
		((Flow) muleContext.getRegistry().lookupFlowConstruct("ComplexEventConsumerFlow")).stop();
		client = muleContext.getClient();
	}

	@AfterClass
	public static void stopMule() {
		muleContext.dispose();
	}

	private static MuleMessage post(String path, String body) throws Exception {
		// Status validation is off, so a 500 reply comes back as a message whose http.status can
		// be asserted instead of being thrown.
		return client.send("http://localhost:8081/" + path, new DefaultMuleMessage(body, muleContext),
				newOptions().method("POST").disableStatusCodeValidation().build());
	}

	private static String packet(int packetLength, String protocol) {
		// Single quotes keep the literal readable and are swapped for double quotes to make valid
		// JSON; every field of a NetworkPacket record is filled in.
		return ("{'id':1,'packetLength':" + packetLength + ",'info':'i','sourceMac':'m1','destMac':'m2',"
				+ "'sourceIp':'127.0.0.2','destIp':'127.0.0.3','protocol':'" + protocol + "','tcpSourcePort':'1883',"
				+ "'tcpDestPort':'4000','tcpFlags':'0x18','tcpWindowSize':512,'udpSourcePort':'','udpDestPort':'',"
				+ "'mqttFlags':'0x30','mqttMessage':'on','mqttTopic':'t/1','mqttMessageLength':2,'mqttFrameCount':1}").replace('\'', '"');
	}

	private static Map<?, ?> takeComplexEvent(String eventPatternName) throws Exception {
		// If nothing arrives within 5000 ms the request yields null and the next line fails the
		// test.
		MuleMessage complexEvent = client.request("vm://complexEvents", 5000);
		assertEquals(eventPatternName, complexEvent.getInboundProperty("eventPatternName"));
		return (Map<?, ?>) ((Map<?, ?>) complexEvent.getPayload()).get(eventPatternName);
	}

	@Test
	public void registeredPatternsDispatchTheirMatches() throws Exception {
		String patterns = "insert into HighLoad select id, packetLength from NetworkPacket(packetLength > 1000);"
				+ "insert into MqttTraffic select id, mqttTopic from NetworkPacket(protocol = 'MQTT')";
		// The patterns endpoint answers with the posted body unchanged.
		assertEquals(patterns, post("patterns", patterns).getPayloadAsString());

		post("events", packet(1500, "TCP"));
		// The engine reports packetLength as a Double here, while id in the prediction test comes
		// back as a Long.
		assertEquals(1500.0, takeComplexEvent("HighLoad").get("packetLength"));
		// The events reply is the map's toString, so an MQTT packet shows up as protocol=MQTT
		// followed by a comma.
		assertTrue(post("events", packet(60, "MQTT")).getPayloadAsString().contains("protocol=MQTT,"));
		assertEquals("t/1", takeComplexEvent("MqttTraffic").get("mqttTopic"));
		post("events", packet(60, "TCP"));
		// A 60-byte TCP packet fails both filters, so nothing is queued and the short request
		// returns null.
		assertNull(client.request("vm://complexEvents", 500));
	}

	@Test
	public void predictionsReachTheEngine() throws Exception {
		post("patterns", "insert into BadPrediction select id from NetworkPrediction(packetLengthPredictSquaredError > 100)");
		String prediction = "{\"id\":2,\"packetLengthPredict\":90.5,\"packetLengthPredictSquaredError\":250.0}";
		assertEquals("{NetworkPrediction={packetLengthPredict=90.5, id=2, packetLengthPredictSquaredError=250.0}}",
				post("events", prediction).getPayloadAsString());
		assertEquals(2L, takeComplexEvent("BadPrediction").get("id"));
	}

	@Test
	public void aRecordWithAMissingFieldSendsNothing() throws Exception {
		post("patterns", "insert into AnyRecord select id from NetworkPacket(id = 3)");
		// The record lacks most NetworkPacket fields, so the events endpoint answers 500 and no
		// event reaches the queue.
		assertEquals(500, post("events", "{\"id\":3,\"packetLength\":2000}").<Object>getInboundProperty("http.status"));
		assertNull(client.request("vm://complexEvents", 500));
	}

	@Test
	public void anEmptyPatternBodyIsAnError() throws Exception {
		MuleMessage reply = post("patterns", "");
		assertEquals(500, reply.<Object>getInboundProperty("http.status"));
		assertTrue(reply.getPayloadAsString().contains("EPStatementSyntaxException"));
	}
}
