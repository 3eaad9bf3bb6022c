/*
 * Turns a message whose payload is JSON text into a one-entry map from an event type name to a map
 * of typed field values. The number of top-level fields picks the type: exactly three gives a
 * NetworkPrediction with three numeric fields, and any other count gives a NetworkPacket with the
 * full set of network, TCP, UDP and MQTT fields. A parse error or a missing field surfaces as a
 * TransformerException.
 */
package transformer;

import java.util.HashMap;
import java.util.Map;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.mule.api.MuleMessage;
import org.mule.api.annotations.ContainsTransformerMethods;
import org.mule.api.transformer.TransformerException;
import org.mule.transformer.AbstractMessageTransformer;

@ContainsTransformerMethods
public class JsonToNetworkEventTransformer extends AbstractMessageTransformer {
	@Override
	public synchronized Map<String, Object> transformMessage(MuleMessage message, String outputEncoding) throws TransformerException{
		Map<String, Object> eventMap = new HashMap<String, Object>();
		ObjectMapper mapper = new ObjectMapper();
		JsonNode jsonNode = null;
		String eventTypeName = null;

		try {
			Map<String, Object> eventPayload = new HashMap<String, Object>();
			jsonNode = mapper.readTree(message.getPayloadAsString());
			
			//If it comes from the predicted stream
			if (jsonNode.size() == 3){
				eventTypeName = "NetworkPrediction";
				eventPayload.put("id", jsonNode.get("id").asLong());
				eventPayload.put("packetLengthPredict", jsonNode.get("packetLengthPredict").asDouble());
				eventPayload.put("packetLengthPredictSquaredError", jsonNode.get("packetLengthPredictSquaredError").asDouble());
			}
			else{
				// Every listed field must be present, because get returns null for an absent name
				// and the following call then throws.
				eventTypeName = "NetworkPacket";
			    eventPayload.put("id", jsonNode.get("id").asLong());
		        eventPayload.put("packetLength", jsonNode.get("packetLength").asDouble());
		        eventPayload.put("info", jsonNode.get("info").asText());
		        eventPayload.put("sourceMac", jsonNode.get("sourceMac").asText());
		        eventPayload.put("destMac", jsonNode.get("destMac").asText());
		        eventPayload.put("sourceIp", jsonNode.get("sourceIp").asText());
		        eventPayload.put("destIp", jsonNode.get("destIp").asText());
		        eventPayload.put("protocol", jsonNode.get("protocol").asText());
		        eventPayload.put("tcpSourcePort", jsonNode.get("tcpSourcePort").asText());
		        eventPayload.put("tcpDestPort", jsonNode.get("tcpDestPort").asText());
		        eventPayload.put("tcpFlags", jsonNode.get("tcpFlags").asText());
		        eventPayload.put("tcpWindowSize", jsonNode.get("tcpWindowSize").asInt());
		        eventPayload.put("udpSourcePort", jsonNode.get("udpSourcePort").asText());
		        eventPayload.put("udpDestPort", jsonNode.get("udpDestPort").asText());
		        eventPayload.put("mqttFlags", jsonNode.get("mqttFlags").asText());
		        eventPayload.put("mqttMessage", jsonNode.get("mqttMessage").asText());
		        eventPayload.put("mqttTopic", jsonNode.get("mqttTopic").asText());
		        eventPayload.put("mqttMessageLength", jsonNode.get("mqttMessageLength").asInt());
		        eventPayload.put("mqttFrameCount", jsonNode.get("mqttFrameCount").asInt());
			}
		    // The outer key is the type name, so the result holds exactly one entry, for example
		    // NetworkPacket mapped to its field map.
		    eventMap.put(eventTypeName, eventPayload);
		} 
		catch (Exception e) {
			// Any failure is wrapped, including a NullPointerException from a missing field, so
			// callers see only TransformerException.
			e.printStackTrace();
			throw new TransformerException(this, e);
		}
		return eventMap;
	}
}
