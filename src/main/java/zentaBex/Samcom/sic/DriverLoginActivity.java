package zentaBex.Samcom.sic;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;

import zentaBex.Samcom.SICJsonProtocol.DataPackets.FromVehicle.PASS.LoginDriver;
import zentaBex.Samcom.SICJsonProtocol.DataPackets.FromVehicle.PASS.LoginDriverReply;
import zentaBex.Samcom.SICJsonProtocol.ProtocolContainer;

/**
 * The driver's login after the car's login, where SRef.driverLoginRequired. The LoginDriverReply
 * comes either as the answer itself or, like the LoginReply, among the polled messages.
 */
public class DriverLoginActivity extends Activity
{
	private EditText mDriverIdView;
	private EditText mPasswordView;
	private Button mSignInButton;
	private volatile LoginDriverReply loginDriverReply = null;
	private boolean isRunning = false;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.activity_driverlogin);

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

	@Override
	protected void onResume()
	{
		super.onResume();

		SRef.currentActivity = this;
		SICApplication.isForeground = true;

		if (SRef.sicService != null)
			SRef.sicService.updateNotification("Logga in förare");
	}
	//endm onResume

	@Override
	protected void onPause()
	{
		super.onPause();

		SICApplication.isForeground = false;
	}
	//endm onPause

	public void attemptLogin()
	{
		if (isRunning)
			return;

		mDriverIdView.setError(null);
		mPasswordView.setError(null);

		final String driverId = mDriverIdView.getText().toString();
		final String password = mPasswordView.getText().toString();

		View focusView = null;

		if (TextUtils.isEmpty(password))
		{
			mPasswordView.setError(getString(R.string.error_field_required));
			focusView = mPasswordView;
		}

		if (TextUtils.isEmpty(driverId))
		{
			mDriverIdView.setError(getString(R.string.error_field_required));
			focusView = mDriverIdView;
		}
		else
		{
			try {
				Integer.parseInt(driverId);
			} catch (NumberFormatException e) {
				mDriverIdView.setError(getString(R.string.only_numbers_valid));
				focusView = mDriverIdView;
			}
		}

		if (focusView != null)
		{
			focusView.requestFocus();
			return;
		}

		isRunning = true;
		loginDriverReply = null;
		mSignInButton.setEnabled(false);

		// Until the reply is found, packets polled meanwhile wait for MainActivity.
		MainMessageHandler.overrideMessageHandler = new MessageHandler.IMessageHandler()
		{
			@Override
			public void processMessage(ProtocolContainer pc)
			{
				if (pc != null && pc.SubPacket != null && pc.SubPacket.getClass() == LoginDriverReply.class)
					loginDriverReply = (LoginDriverReply) pc.SubPacket;
				else if (pc != null && pc.SubPacket != null)
					WaitingMessagesHandler.AddMessage(pc);
			}
		};

		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				ProtocolContainer pcReply = SICApplication.callWebService(new ProtocolContainer(new LoginDriver(driverId, password)));

				if (pcReply != null && pcReply.SubPacket != null && pcReply.SubPacket.getClass() == LoginDriverReply.class)
					loginDriverReply = (LoginDriverReply) pcReply.SubPacket;

				for (int i = 0; i < 5 && loginDriverReply == null && pcReply != null; i++)
				{
					Log.i("Samcom", "Waiting for loginDriverReply");

					try {
						Thread.sleep(1000);
					} catch (InterruptedException e1) {
					}

					MainMessageHandler.processMessage(SICApplication.getMessages(false, 900));
				}

				MainMessageHandler.overrideMessageHandler = null;

				runOnUiThread(new Runnable()
				{
					public void run()
					{
						onLoginDriverDone(driverId);
					}
				});
			}
		}).start();
	}
	//endm attemptLogin

	private void onLoginDriverDone(String driverId)
	{
		isRunning = false;
		mSignInButton.setEnabled(true);

		if (loginDriverReply != null && loginDriverReply.isSuccess())
		{
			SRef.driverId = Integer.parseInt(driverId);

			Intent myIntent = new Intent(DriverLoginActivity.this, MainActivity.class);

			myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

			startActivity(myIntent);

			finish();
		}
		else
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(DriverLoginActivity.this);
			if (loginDriverReply != null)
			{
				builder.setTitle("Fel inloggning");
				builder.setMessage(loginDriverReply.getFaultString());
			}
			else
			{
				builder.setTitle("Inget svar");
				builder.setMessage("Inget svar erhölls från servern!");
			}
			builder.setNeutralButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			});
			builder.create().show();

			mPasswordView.requestFocus();
		}
	}
	//endm onLoginDriverDone
}
//endc
