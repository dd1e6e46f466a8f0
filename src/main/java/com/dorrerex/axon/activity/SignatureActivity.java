package com.dorrerex.axon.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.dorrerex.axon.util.ImageFileUtils;
import com.dorrerex.axon.view.SignatureView;

import velnolix.pushinteractions.com.velnolix.VelnoLix;

/**
 * This signature activity pops up a signature screen, saves the signature as an image
 * and returns the image file name via the result intent.
 */
public class SignatureActivity extends Activity
{
	/**
	 * Result extra key. Its value is the image file id, not a full path or URI.
	 */
	public static final String IMAGE_KEY = "image_uri";
	public static final String ERROR_SAVING = "Unable to save the signature";

	private String mFileId;
	private SignatureView mSignatureView;
	public static final String mFileName = "signature";

	View.OnClickListener mButtOnClickListener = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			switch (v.getId())
			{
			case R.id.sig_clear:
				//clear the signature area
				mSignatureView.clear();
				break;

			case R.id.sig_accept:
				//Save the signature and return the file name
				boolean succ = ImageFileUtils.writeImageToFile(SignatureActivity.this, mFileId, mSignatureView.getDrawingCache(), true);

				// On failure the screen stays open, so the user can clear or accept again.
				if(!succ)
				{
					VelnoLix.log("Failed to save signature");
					Toast.makeText(SignatureActivity.this, ERROR_SAVING, Toast.LENGTH_LONG).show();
				}
				else
				{
					VelnoLix.log("Saved file!");

					// Pass the signature uri back through intent
					Intent returnIntent = new Intent();
					returnIntent.putExtra(IMAGE_KEY, mFileId);

					setResult(RESULT_OK, returnIntent);  
					// The activity returns RESULT_OK only after a successful save.
					finish();
				}
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_signature);

		findViewById(R.id.sig_accept).setOnClickListener(mButtOnClickListener);
		findViewById(R.id.sig_clear).setOnClickListener(mButtOnClickListener);

		// retrieve a reference to the signature view located within the xml
		mSignatureView = (SignatureView) findViewById(R.id.signature_view);
		// Fixed for the life of this activity, so every accept writes the same name. The timestamp
		// keeps ids from separate launches distinct.
		mFileId = "Image" + System.currentTimeMillis() + "Android.jpg";
	}
}
