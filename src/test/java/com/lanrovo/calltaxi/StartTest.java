/*
 * Launches each app's first screen, prints a text outline of what it shows, and checks that the
 * login fields and button are visible. describe walks the view tree depth first and skips any view
 * that is not shown, together with its children. It writes one line per TextView, with its class
 * name and either its text or, when that is empty, its hint in angle brackets.
 */
package com.lanrovo.calltaxi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanrovo.calltaxi.activity.LoginActivity;

import org.junit.Test;

/** The two apps' starts as the launcher starts them; prints what its first screen shows (the README's run command). */
public class StartTest extends AppTestBase {

	@Test
	public void callTaxiShowsTheLoginScreen() {
		CallTaxi callTaxi = launch();
		StringBuilder screen = new StringBuilder();
		describe(callTaxi.getWindow().getDecorView(), screen);
		System.out.println("CallTaxi shows:\n" + screen);
		assertEquals("台灣", ((TextView) callTaxi.findViewById(R.id.btnCountry)).getText().toString());
		assertTrue(callTaxi.findViewById(R.id.editRegisterID).isShown());
		assertTrue(callTaxi.findViewById(R.id.editJoinPws).isShown());
		assertTrue(callTaxi.findViewById(R.id.btnLogin).isShown());
	}

	@Test
	public void loginActivityShowsTheLoginScreen() {
		LoginActivity login = launchLogin();
		StringBuilder screen = new StringBuilder();
		describe(login.getWindow().getDecorView(), screen);
		System.out.println("LoginActivity shows:\n" + screen);
		assertTrue(login.findViewById(R.id.editLoginAccount).isShown());
		assertTrue(login.findViewById(R.id.editLoginPws).isShown());
		assertTrue(login.findViewById(R.id.btnLoginEnter).isShown());
	}

	static void describe(View view, StringBuilder out) {
		// isShown is false when the view or any parent is hidden, so returning here leaves out the
		// whole hidden subtree.
		if (!view.isShown()) return;
		if (view instanceof TextView) {
			TextView text = (TextView) view;
			// An empty text with no hint prints as <null>.
			String shown = text.getText().length() > 0 ? text.getText().toString() : "<" + text.getHint() + ">";
			out.append("  ").append(view.getClass().getSimpleName()).append(": ").append(shown).append('\n');
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) describe(((ViewGroup) view).getChildAt(i), out);
		}
	}
}
