package tracking;

import com.solsatra.android.GAND.GloftPDMP.S800x480.GameData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the tracking service the game's analytics go to (GameData.trackEvent, logEvent,
 * logPurchaseEvent): it records each event, in order, as "kind id value,value,...". Plug it in
 * with GameData.tracker = new TrackingRecorder().
 */
public class TrackingRecorder implements GameData.Tracker
{
	public final List<String> events = new ArrayList<String>();

	@Override
	public void track(String kind, int id, String[] values)
	{
		events.add(kind + " " + id + " " + String.join(",", Arrays.asList(values)));
	}
}
