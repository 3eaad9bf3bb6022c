package esper;

import com.espertech.esper.client.EPServiceProvider;
import com.espertech.esper.client.EPStatement;
import com.espertech.esper.client.EventBean;
import com.espertech.esper.client.StatementAwareUpdateListener;

import java.util.LinkedHashMap;
import java.util.Map;

import org.mule.DefaultMuleMessage;
import org.mule.api.MuleEventContext;
import org.mule.api.MuleException;
import org.mule.api.MuleMessage;
import org.mule.api.lifecycle.Callable;
import org.mule.api.transport.PropertyScope;

/**
 * Mule component that registers each pattern in the payload with Esper and attaches one shared
 * listener that forwards matches to the complex event consumer.
 */
public class AddEventPatternToEsperComponent implements Callable {

	public Object onCall(MuleEventContext eventContext) throws Exception {
		Object payload = eventContext.getMessage().getPayload();
		// Patterns are separated by ";", so a pattern body cannot itself contain a semicolon. An
		// empty payload still yields one empty pattern string.
		String[] patternStrings = payload.toString().split(";");
		EPStatement pattern  = null;
		
		/**
		 * In this generic listener we get complex event and send it somewhere. The same listener is added to each
		 * pattern and each event instance created will contain in a property the information about the pattern name
		 * that recognized it (defined in the event language)
		 */
		StatementAwareUpdateListener genericListener = new StatementAwareUpdateListener() {
			public void update(EventBean[] newComplexEvents, EventBean[] oldComplexEvents, EPStatement detectedEventPattern, EPServiceProvider serviceProvider) {
		        if (newComplexEvents != null) {
		            try {
		            	// The listener is shared, so the pattern name comes from the event type of
		            	// the statement that fired, not from this call.
		            	String eventPatternName = detectedEventPattern.getEventType().getName();
		            	for(EventBean event:newComplexEvents){
		            		Map<String, Object> complexEvent = new LinkedHashMap<String, Object>();
		            		// Each match is wrapped as a single-entry map keyed by pattern name,
		            		// e.g. {"HighLoad": underlying}.
		            		complexEvent.put(eventPatternName, event.getUnderlying());		            		

							//Dispatch this complex event to the Global VM Transport: these are internal complex events
		            		MuleMessage message = new DefaultMuleMessage(complexEvent, eventContext.getMuleContext());

		            		//Attach the pattern name to the message as property of the message
		            		Map<String, Object> messageProperties = new LinkedHashMap<String, Object>();
		            		messageProperties.put("eventPatternName", eventPatternName);
		            		message.addProperties(messageProperties, PropertyScope.OUTBOUND);

		            		// Dispatch is asynchronous. A failure here stops the remaining events
		            		// of this batch, because the catch sits outside the loop.
		            		eventContext.getMuleContext().getClient().dispatch("ComplexEventConsumerGlobalVM", message);
		            	}
		            } catch (MuleException e) {
		                e.printStackTrace();
		            }
		        }
			}            
		};
		
		// Registration is not atomic. If one pattern fails, the earlier ones stay registered with
		// the listener.
		for(int i=0;i<patternStrings.length;i++){
			pattern = EsperUtils.addNewEventPattern(patternStrings[i]);
			pattern.addListener(genericListener);
		}	
		
		//Just for convenience return the event pattern language
		return payload.toString();
	}
}
