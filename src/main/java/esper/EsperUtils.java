package esper;

import com.espertech.esper.client.Configuration;
import com.espertech.esper.client.EPServiceProvider;
import com.espertech.esper.client.EPServiceProviderManager;
import com.espertech.esper.client.EPStatement;

import java.util.Map;

/**
 * The one Esper engine of the application, configured from esper.cfg.xml.
 */
public class EsperUtils {
	/**
	 * The default provider is one per JVM, so statements created through it stay registered after
	 * any caller that made them is gone.
	 */
	private static final EPServiceProvider engine = EPServiceProviderManager.getDefaultProvider(new Configuration().configure("esper.cfg.xml"));

	public static EPStatement addNewEventPattern(String eventPattern) {
		return engine.getEPAdministrator().createEPL(eventPattern);
	}

	// Each entry of {eventTypeName: fields} goes in as a map event of that type
	public static void sendEvent(Map<String, Object> events) {
		for (Map.Entry<String, Object> event : events.entrySet()) {
			// A value that is not a Map fails this cast; entries sent before it stay sent.
			engine.getEPRuntime().sendEvent((Map<?, ?>) event.getValue(), event.getKey());
		}
	}
}
