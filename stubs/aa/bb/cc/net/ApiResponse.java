// Stand-in for the loader SDK (aa.bb.cc), which no registry serves. Its server is not rebuilt: the
// "Verify" licence check is always refused, and no loader script is run.
package aa.bb.cc.net;

public class ApiResponse {
	private final Object _data;

	ApiResponse(Object data) {
		_data = data;
	}

	public Object getData() {
		return _data;
	}
}
