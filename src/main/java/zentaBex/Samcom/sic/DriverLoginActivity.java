/*
 * Takes a driver id and password, sends them to the central as a LoginDriver packet and, on a
 * successful LoginDriverReply, keeps the id in SRef.driverId and opens MainActivity. The send runs
 * through SICApplication.callWebServiceAsync, so the reply handler runs on the main thread. That
 * handler re-enables the button and shows any failure in a dialog.
 */
package zentaBex.Samcom.sic;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;

import zentaBex.Samcom.SICJsonProtocol.DataPackets.FromVehicle.PASS.LoginDriver;
import zentaBex.Samcom.SICJsonProtocol.DataPackets.FromVehicle.PASS.LoginDriverReply;
import zentaBex.Samcom.SICJsonProtocol.ProtocolContainer;

/**
 * The driver's login after the car's login, where SRef.driverLoginRequired.
 */
public class DriverLoginActivity extends Activity
{
	private EditText mDriverIdView;
	private EditText mPasswordView;
	private Button mSignInButton;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.activity_driverlogin);

		// SRef.doPrintJob shows its toast on whichever activity is kept here.
		SRef.currentActivity = this;

		mDriverIdView = (EditText) findViewById(R.id.driverlogin_driverId);
		mPasswordView = (EditText) findViewById(R.id.driverlogin_password);

		mSignInButton = (Button) findViewById(R.id.driverlogin_sign_in_button);
		mSignInButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				attemptLogin();
			}
		});
	}
	//endm onCreate

	private void attemptLogin()
	{
		final String driverId = mDriverIdView.getText().toString();
		String password = mPasswordView.getText().toString();

		// Old errors are cleared first, and both fields are checked before returning, so an empty
		// id and an empty password are flagged together.
		mPasswordView.setError(null);
		mDriverIdView.setError(null);
		if (TextUtils.isEmpty(password))
			mPasswordView.setError(getString(R.string.error_field_required));
		if (TextUtils.isEmpty(driverId))
			mDriverIdView.setError(getString(R.string.error_field_required));
		if (TextUtils.isEmpty(driverId) || TextUtils.isEmpty(password))
			return;

		// Stays disabled until the reply comes, so taps in the meantime cannot send a second
		// login.
		mSignInButton.setEnabled(false);
		SICApplication.callWebServiceAsync(new ProtocolContainer(new LoginDriver(driverId, password)), null, new MessageHandler.IMessageHandler()
		{
			@Override
			public void processMessage(ProtocolContainer pc)
			{
				mSignInButton.setEnabled(true);
				LoginDriverReply reply = null;
				// No answer, or a packet of any other class, leaves reply null and leads to the
				// no-answer dialog.
				if (pc != null && pc.SubPacket != null && pc.SubPacket.getClass() == LoginDriverReply.class)
					reply = (LoginDriverReply) pc.SubPacket;
				if (reply != null && reply.isSuccess())
				{
					// Reads the id as it was typed when the login was sent, because the final
					// local is what the callback captured.
					SRef.driverId = Integer.parseInt(driverId);
					startActivity(new Intent(DriverLoginActivity.this, MainActivity.class));
					// Finishing removes the login screen, so going back from MainActivity does not
					// return here.
					finish();
				}
				else
				{
					AlertDialog.Builder builder = new AlertDialog.Builder(DriverLoginActivity.this);
					if (reply != null)
					{
						builder.setTitle("Fel inloggning");
						builder.setMessage(reply.getFaultString());
					}
					else
					{
						builder.setTitle("Inget svar");
						builder.setMessage("Inget svar erhölls från servern!");
					}
					builder.setNeutralButton("OK", null);
					builder.create().show();
				}
			}
		});
	}
	//endm attemptLogin
}
//endc
