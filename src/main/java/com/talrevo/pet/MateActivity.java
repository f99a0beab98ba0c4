/*
 * Shows the pairing screen and prepares what its first button shares or does. onCreate reads this
 * device's stored code and uniqueID, inspects the link the activity was opened with, and picks one
 * of four screens. Each screen sets requestType and shareText, which onClick reads later. In
 * onClick, the first button either shares shareText or, when requestType was left null, resets the
 * pet for a new generation. The second button shares an invitation to the app, and every click
 * ends by finishing the activity.
 */
package com.talrevo.pet;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

public class MateActivity extends AppCompatActivity implements View.OnClickListener
{
    private SharedPreferences preferences;
    /**
     * Stays null only when onCreate recognises an acceptance addressed to this device's code, and
     * onClick takes that null as the signal to reset.
     */
    private String requestType;
    private String shareText;
    /**
     * Every outgoing link carries this value after the separator character, so a device can tell
     * its own links apart from a partner's.
     */
    private String uniqueID;
    @Override
    public void onClick(View view) {
        if(view.getId()==R.id.mating1)
        {
            // A non-null value means onCreate prepared shareText, for a "request", "accepted…" or
            // "sorry" reply.
            if (requestType!=null)
            {
                try
                {
                    Intent shareIntent=new Intent(android.content.Intent.ACTION_SEND);
                    shareIntent.setType("text/plain");
                    shareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,getResources().getString(R.string.shareName));
                    shareIntent.putExtra(android.content.Intent.EXTRA_TEXT,shareText);
                    // Any exception from building or launching the chooser is caught, so the
                    // activity still reaches finish().
                    startActivity(Intent.createChooser(shareIntent,"choose one"));
                }catch (Exception e){}
            }else
            {
                Intent service=new Intent(getApplicationContext(),PetService.class);
                stopService(service);
                // clear() erases every stored key, so uniqueID is written back. The generation is
                // read before apply() commits; for example, 3 becomes 4, and a missing value gives
                // 2.
                SharedPreferences.Editor editor=preferences.edit();
                editor.clear();
                editor.putString("uniqueID",uniqueID);
                editor.putInt("stage",0);
                editor.putInt("generation",preferences.getInt("generation",1)+1);
                editor.apply();
                Intent main=new Intent(getApplicationContext(),MainActivity.class);
                // The activity is started from the application context, which needs the NEW_TASK
                // flag.
                main.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(main);
            }
        }
        else if (view.getId()==R.id.mating2)
        {
            try
            {
                Intent shareIntent=new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,getResources().getString(R.string.shareName));
                // The message is shareMsg followed by the store listing address built from this
                // app's package name.
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT,getString(R.string.shareMsg)+"https://play.google.com/store/apps/details?id="+getApplicationContext().getPackageName()+"\n\n");
                startActivity(Intent.createChooser(shareIntent,"choose one"));
                Toast.makeText(this,R.string.shareThanks,Toast.LENGTH_LONG).show();
            }catch (Exception e){}
        }
        // All three buttons reach this line, so mating3, which has no branch of its own, only
        // closes the screen.
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mate);
        preferences=getApplicationContext().getSharedPreferences("preferences",MODE_PRIVATE);
        String myCode=preferences.getString("sifra",null);
        uniqueID=preferences.getString("uniqueID",null);
        TextView mateTitle=findViewById(R.id.mateTitle);
        TextView mateMsg=findViewById(R.id.mateMsg);
        Button mating1=findViewById(R.id.mating1);
        mating1.setOnClickListener(this);
        findViewById(R.id.mating2).setOnClickListener(this);
        findViewById(R.id.mating3).setOnClickListener(this);
        Uri appLink=getIntent().getData();
        // Opening without a link, or before a code and uniqueID are stored, falls to the default
        // request screen.
        if (appLink!=null && myCode!=null && uniqueID!=null)
        {
            // A request counts only if it lacks this device's uniqueID, so opening a link this
            // device shared itself is not treated as a partner.
            if(String.valueOf(appLink).contains("https://companion.example/request")&&!String.valueOf(appLink).contains(uniqueID))
            {
                mateTitle.setText(R.string.petActivity5);
                // Only stage 4 accepts a request; any other stage prepares a "sorry" reply.
                if(PetService.stage==4)
                {
                    mateMsg.setText(getString(R.string.mateMsgAccept,MainActivity.petName));
                    mating1.setText(R.string.matingButton1);
                    // An incoming link has the form prefix, partner code, separator, partner
                    // uniqueID. The part before the separator, stripped of the prefix, leaves the
                    // code; for example, "request42" plus the separator plus "abc" gives 42.
                    String s=String.valueOf(appLink).split("\u017E")[0];
                    int sifraPartnera;
                    try
                    {
                        sifraPartnera=Integer.parseInt(s.replace("https://companion.example/request",""));
                    }catch (NumberFormatException e)
                    {
                        // a link whose code is not a number is no request
                        finish();
                        return;
                    }
                    // the partner's code is sent back multiplied by 739 as the acceptance token
                    requestType="accepted"+sifraPartnera*739;
                    // The reply carries the acceptance token, then this device's own code, the
                    // separator and its uniqueID, which is the same shape as a request.
                    shareText=getString(R.string.mateMsg2,MainActivity.petName)+"https://companion.example/"+requestType+myCode+"\u017E"+uniqueID+"\n\n";
                }else
                {
                    mateMsg.setText(getString(R.string.mateMsg7,MainActivity.petName));
                    mating1.setText(R.string.matingButton2);
                    requestType="sorry";
                    shareText=getString(R.string.mateMsg5,MainActivity.petName);
                }
            }else if (String.valueOf(appLink).contains("https://companion.example/accepted"+Integer.parseInt(myCode)*739)
                    &&!String.valueOf(appLink).contains(uniqueID))
            {
                mateTitle.setText(R.string.petActivity7);
                mateMsg.setText(getString(R.string.mateMsg3,MainActivity.petName));
                mating1.setText(R.string.matingButton3);
            }else
            {
                // Any other link, including one containing this device's uniqueID, offers a fresh
                // request instead.
                mateTitle.setText(R.string.petActivity3);
                mateMsg.setText(R.string.mateMsg6);
                mating1.setText(R.string.matingButton5);
                requestType="request";
                shareText=getString(R.string.mateMsg1,MainActivity.petName)+"https://companion.example/"+requestType+myCode+"\u017E"+uniqueID+"\n\n";
            }
        }else
        {
            mateTitle.setText(R.string.petActivity6);
            mateMsg.setText(getString(R.string.mateMsg4,MainActivity.petName));
            mating1.setText(R.string.matingButton5);
            requestType="request";
            shareText=getString(R.string.mateMsg1,MainActivity.petName)+"https://companion.example/"+requestType+myCode+"\u017E"+uniqueID+"\n\n";
        }
    }
}
