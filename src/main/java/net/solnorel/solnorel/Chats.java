/*
 * Sets up a tabbed chat screen and then signs the stored user in to Firebase Authentication.
 * onCreate binds a ViewPager to a SectionsPagesAdapter and links the TabLayout to it, then reads
 * the saved mail and password and calls register_user. register_user tries to create the account
 * first and, whatever the outcome, hands the same credentials to login_user, which reports the
 * result with a toast and closes the shared progress dialog. The dialog is created once in
 * onCreate, so both callbacks act on the same instance.
 */
package net.solnorel.solnorel;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;

public class Chats extends BaseActivity {
    private ViewPager mViewPager;
    private SectionsPagesAdapter mSectionsPagesAdapter;
    private TabLayout mTabLayout;
    private FirebaseAuth mAuth;
    private ProgressDialog mLogProgress;

    private String mMail, mPass;
    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chats);
        mViewPager      = findViewById(R.id.mainChatsPager);
        mSectionsPagesAdapter  = new SectionsPagesAdapter(getSupportFragmentManager());
        mViewPager.setAdapter(mSectionsPagesAdapter);
        mTabLayout      = findViewById(R.id.chats_tabs);
        // setupWithViewPager builds one tab per adapter page and keeps tab selection and swiping
        // in step.
        mTabLayout.setupWithViewPager(mViewPager);

        mLogProgress    = new ProgressDialog(this);

        mAuth = FirebaseAuth.getInstance();
        mMail = UserLocalDetais.getString("mail", "").toString();
        mPass = UserLocalDetais.getString("pass", "").toString();
        // Runs on every creation of the screen, including recreation after rotation, so each
        // creation starts a fresh sign-up and sign-in attempt.
        register_user(mMail, mPass);
    }

    /**
     * Both branches end in login_user. Only the failure branch shows the progress dialog, which
     * login_user then dismisses.
     */
    private void register_user(final String rMail, final String rPass){
        // Creation fails, for example, when an account with this mail already exists; the failure
        // branch then goes on to a plain login with the same credentials.
        mAuth.createUserWithEmailAndPassword(rMail, rPass).addOnCompleteListener(new OnCompleteListener<AuthResult>(){
            @Override
            public void onComplete(@NonNull Task<AuthResult> task){
                // A screen recreated meanwhile has started its own sign-up.
                if(isDestroyed()) return;
                if(task.isSuccessful()){
                    Toast.makeText(Chats.this, "stana", Toast.LENGTH_LONG).show();
                    login_user(rMail, rPass);
                }else{
                    mLogProgress.setTitle("Logging In");
                    mLogProgress.setMessage("Please wait while we check your credentials");
                    mLogProgress.setCanceledOnTouchOutside(false);
                    mLogProgress.show();
                    login_user(rMail, rPass);
                }
            }
        });
    }

    private void login_user(String mail, String pass){
        Log.e("asdasd", mail);
        mAuth.signInWithEmailAndPassword(mail, pass).addOnCompleteListener(new OnCompleteListener<AuthResult>(){
            @Override
            public void onComplete(@NonNull Task<AuthResult> task){
                // Each outcome dismisses the dialog, so it closes however the login attempt ends.
                if(task.isSuccessful()){
                    mLogProgress.dismiss();
                    Toast.makeText(Chats.this, "Lognat", Toast.LENGTH_LONG).show();
                }else{
                    // Dismisses the dialog that register_user's failure branch may have shown.
                    mLogProgress.dismiss();
                    Toast.makeText(Chats.this, "Wrong user or password. Please contact with your admin.", Toast.LENGTH_LONG).show();
                }
            }
        });
    }
}
