package ru.pelraro.search;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;

public class AboutActivity extends Activity {
    LinearLayout mActionBarButton;
    TextView mActionBarTitle;
    Button mButtonOpenSupport;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        mActionBarTitle = (TextView)findViewById(R.id.actionbar_title);
        mActionBarButton = (LinearLayout)findViewById(R.id.actionbar_clickable);
        mActionBarTitle.setText(getTitle());
        mActionBarButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        mButtonOpenSupport = (Button)findViewById(R.id.open_support_link);
        mButtonOpenSupport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // RESULT_OK is set only on this path, so the activity that started this screen can
                // tell a support request from a plain back press.
                setResult(Activity.RESULT_OK);
                onBackPressed();
            }
        });

        String copyRightsString = getResources().getString(R.string.copyright);
        TextView copyRights = (TextView)findViewById(R.id.copyright);
        // Four-digit year from the device clock, read each time the screen is created.
        String formattedCurrentYear = new SimpleDateFormat("yyyy").format(new Date());
        String versionName = "";
        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            versionName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        copyRights.setText(String.format(copyRightsString, versionName, formattedCurrentYear));
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Must follow super.onBackPressed(), which finishes the activity, so that this backward
        // animation replaces the default exit one.
        overridePendingTransition(R.anim.activity_backward_in, R.anim.activity_backward_out);
    }
}
