/*
 * Picks a paired Bluetooth device, opens an RFCOMM socket to it on a new thread and wraps the
 * socket's streams in a Printer kept in SRef.mPrinter, which SRef.readMagstripe reads from. With
 * no device it shows a status, with one it connects at once, and with several it offers a list.
 * connect does the blocking work off the UI thread and reports back on it: success closes the
 * screen, while failure leaves it open with the error shown.
 */
package zentaBex.Samcom.sic;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.UUID;

import bluetooth.printer.Printer;

/**
 * Connects the Bluetooth receipt printer with card reader: the driver picks one of the paired
 * devices (the only one is taken directly), its serial port socket is opened off the UI thread
 * and becomes SRef.mPrinter.
 */
public class PrinterActivity extends Activity
{
	private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	private TextView statusView;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.printer);

		statusView = (TextView) findViewById(R.id.printer_status);

		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		// Without an adapter or with Bluetooth off, the screen stays open showing only the status
		// text.
		if (adapter == null || !adapter.isEnabled())
		{
			statusView.setText(R.string.printer_bluetooth_disabled);
			return;
		}

		// Copied into a list so the index the dialog reports can pick the device.
		final ArrayList<BluetoothDevice> devices = new ArrayList<BluetoothDevice>(adapter.getBondedDevices());
		if (devices.size() == 0)
		{
			statusView.setText(R.string.printer_no_paired_device);
		}
		else if (devices.size() == 1)
		{
			connect(devices.get(0));
		}
		else
		{
			String[] names = new String[devices.size()];
			for (int i = 0; i < devices.size(); i++)
				names[i] = devices.get(i).getName() + "\n" + devices.get(i).getAddress();

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.printer_select_device);
			builder.setItems(names, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					connect(devices.get(which));
				}
			});
			builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int id)
				{
					dialog.cancel();
					// Leaves without connecting, so SRef.mPrinter keeps whatever it held before.
					finish();
				}
			});
			builder.create().show();
		}
	}
	//endm onCreate

	private void connect(final BluetoothDevice device)
	{
		final String name = device.getName();
		statusView.setText(getString(R.string.printer_connecting) + " " + name + "...");

		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				BluetoothSocket socket = null;
				try
				{
					// A running discovery slows a Bluetooth connect, so it is cancelled first.
					BluetoothAdapter.getDefaultAdapter().cancelDiscovery();
					socket = device.createRfcommSocketToServiceRecord(SPP_UUID);
					// Blocks until the connect succeeds or fails, which is why this runs on its
					// own thread.
					socket.connect();
					SRef.mPrinter = new Printer(socket.getInputStream(), socket.getOutputStream());

					runOnUiThread(new Runnable()
					{
						public void run()
						{
							Toast.makeText(PrinterActivity.this, getString(R.string.printer_connected) + " " + name, Toast.LENGTH_LONG).show();
							finish();
						}
					});
				}
				catch (IOException e)
				{
					Log.e("Samcom", "Printer connection failed: " + e.toString());
					// The unconnected socket is closed, and an error while closing is ignored
					// because the connect has already failed.
					try { if (socket != null) socket.close(); } catch (IOException e2) {}

					runOnUiThread(new Runnable()
					{
						public void run()
						{
							statusView.setText(getString(R.string.printer_failed_to_connect) + " " + name);
						}
					});
				}
			}
		}).start();
	}
	//endm connect
}
//endc
