package lorbenix.alpha.cabinavirtual.asynctask;

/**
 * Sends the quality report of the last call: the map's pairs, posted to the map's "url".
 */
public class CallQualityTask extends LocutorioDatasTask {

	public CallQualityTask() {
		super(null);
	}
}
