/*
 * Runs the shared game activity unchanged, deferring creation to the base class.
 */
package project.android.ftdgold;

import android.os.Bundle;

import project.android.ftdjni.FTDActivity;

public class FTDActivityGold extends FTDActivity {

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);

	}
}
