/*
 * Builds an About dialog that shows an inflated layout with the app version, plus a Legal button
 * that opens a second dialog with the Apache license and NOTICE text read from raw resources. The
 * legal dialog is created first so that the About dialog's button listener can show it. The caller
 * must show the returned dialog.
 */
package com.norvolin.tv.app.shared;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.norvolin.tv.tv3gtv_by.R;

public class SpbAboutDialog {	
	static public Dialog makeDialog(Context context) {
		CharSequence notice = IOHelper.readFile(context, R.raw.notice);
		CharSequence apache = IOHelper.readFile(context, R.raw.apache_license_2_0);
		String legalInfo = "This application contains parts of The Android Open Source Project, released under the Apache Software License, Version 2.0, Copyright (C) 2008 The Android Open Source Project.\nApache License Version 2.0:\n" + apache + "\n\nNOTICE for The Android Open Source Project:\n" + notice;
		// Declared final so that the anonymous click listener below can capture it.
		final AlertDialog apl = new AlertDialog.Builder(context)
				.setIcon(android.R.drawable.ic_dialog_info)
				.setTitle(R.string.legal)
				.setPositiveButton(android.R.string.ok, null)
				.setMessage(legalInfo)
				.create();
		LayoutInflater factory = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// No parent is passed because setView attaches the view to the dialog.
		View view = factory.inflate(R.layout.about, null);
		Dialog dialog = new AlertDialog.Builder(context)
			.setIcon(R.drawable.icon)
			.setTitle(R.string.app_name)
			.setView(view)
			.setNegativeButton(R.string.legal, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					apl.show();
				}
			})
			.setPositiveButton(android.R.string.ok, null).create();
		PackageManager pm = context.getPackageManager();

		try {
			PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
			TextView build = (TextView)view.findViewById(R.id.build);
			// The version string resource is formatted with versionName and versionCode as its two
			// arguments.
			String version = context.getString(R.string.version, pi.versionName, pi.versionCode);
			build.setText(version);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		
		return dialog;
	}
}
