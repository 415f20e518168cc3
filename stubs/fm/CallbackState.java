// Stand-in for the maker's core library, which cannot be had; only what this project calls.
package fm;

public class CallbackState {
	private SingleAction<Object> callback;
	private Object state;

	public CallbackState(SingleAction<Object> callback, Object state) {
		this.callback = callback;
		this.state = state;
	}

	public void execute() {
		callback.invoke(state);
	}
}
