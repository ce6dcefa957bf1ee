/*
 * Holds one billing result as a code and a message. Code 0 is success; any other code, from the
 * store or local, is failure.
 */
package jp.valdefen.iab;

/**
 * 課金処理の結果. 0以上はストアの応答コード、負の値はIabHelper自身が見つけた失敗.
 */
public class IabResult {

	private final int response;

	private final String message;

	public IabResult(int response, String message) {
		this.response = response;
		this.message = message;
	}

	public int getResponse() {
		return response;
	}

	public boolean isSuccess() {
		return response == 0;
	}

	public boolean isFailure() {
		return !isSuccess();
	}

	@Override
	public String toString() {
		return "IabResult: " + message + " (response: " + response + ")";
	}
}
