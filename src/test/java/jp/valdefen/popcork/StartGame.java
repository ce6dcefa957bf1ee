/*
 * Starts SyatekiActivity under Robolectric with an in-memory PlayStore bound, then prints the view
 * tree to standard output with each view's class, id name and visibility. The other tests call
 * registerStore before they build the activity. It asserts nothing, so the start test fails only
 * if startup throws.
 */
package jp.valdefen.popcork;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.android.vending.billing.PlayStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** Starts the game as the phone would, and prints what the screen holds. */
@RunWith(RobolectricTestRunner.class)
public class StartGame {

	/** Registers the Play Store stand-in for the billing service's BIND intent. */
	static PlayStore registerStore(PlayStore store) {
		// The action and package must match what IabHelper binds with, so that bindService hands
		// this store back as the binder.
		Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
				bind, new ComponentName("com.android.vending", "PlayStore"), store);
		return store;
	}

	@Test
	public void start() {
		// Sends Robolectric's log output to stdout, so logs appear alongside the printed tree.
		ShadowLog.stream = System.out;
		registerStore(new PlayStore(RuntimeEnvironment.getApplication()));
		SyatekiActivity activity = Robolectric.buildActivity(SyatekiActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		print(activity.findViewById(android.R.id.content), "");
	}

	private static void print(View view, String indent) {
		// NO_ID views print no name; other ids print their resource entry name, such as adView.
		String id = view.getId() == View.NO_ID ? "" : " " + view.getResources().getResourceEntryName(view.getId());
		String shown = view.getVisibility() == View.VISIBLE ? "VISIBLE" : view.getVisibility() == View.GONE ? "GONE" : "INVISIBLE";
		System.out.println(indent + view.getClass().getSimpleName() + id + ": " + shown);
		// Recurses into children, adding two spaces of indent per level.
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i), indent + "  ");
			}
		}
	}
}
