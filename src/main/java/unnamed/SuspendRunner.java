/*
 * Holds the state of a suspended flow collection. On resume it stores the result, sets the sign
 * bit of label, and re-enters Utils.collectFlow with itself.
 */
package unnamed;

public final class SuspendRunner extends ResumableBlock {

	public ChannelCursor collector;
	public FlowSource flow;
	public boolean started;
	public FlowOwner owner;

	public SuspendRunner(Resumable continuation) {
		super(continuation);
	}

	@Override
	public final Object invokeSuspend(Object result) {
		this.result = result;
		this.label |= Integer.MIN_VALUE;
		return Utils.collectFlow(null, null, false, this);
	}

	public Object result;
	public int label;
}
