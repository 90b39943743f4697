/*
 * Keeps process-wide login state, loaded from the privarel.pref preferences file when the
 * singleton is created. login and logout set the two flags, persist them together with the current
 * account through save, notify Observable listeners and refresh device info; logout also signs out
 * of the messaging helper. load runs only from the private constructor, so stored state is read
 * once per process.
 */
package cc.privarel.travel.account;

import android.content.Context;
import android.content.SharedPreferences;

import cc.privarel.travel.application.HiApplication;
import cc.privarel.travel.util.ApplicationInfo;
import cc.privarel.travel.util.MessageHelper;

import java.util.Observable;

public class AccountManager extends Observable {
    public Account currentAccount;
    public boolean logined, EMlogined;
    public boolean isLogined() {
        return logined;
    }
    public boolean isEMlogined() {
        return EMlogined;
    }


    /**
     * Eager singleton whose construction calls load, so the application context must already exist
     * when this class is first used.
     */
    private static AccountManager sharedInstance = new AccountManager();
    public static AccountManager getInstance() {
        return sharedInstance;
    }
    private AccountManager() {
        this.load();
    }
    public boolean login(Account account) {
        currentAccount = account;
        boolean ret = currentAccount.login();
        logined = ret;
        // The EM flag mirrors the login result here, and logout resets it.
        EMlogined = ret;
        this.save();
        // Observers are notified only on success, but a failed login still saves the false flags.
        if (ret) {
            setChanged();
            notifyObservers();
            ApplicationInfo.saveDeviceInfo();
        }
        return ret;
    }
    /**
     * Clears the flags and notifies observers even when the account's own logout returns false;
     * that result is only passed back.
     */
    public boolean logout() {
        boolean ret = true;
        if (currentAccount != null) {
            ret = currentAccount.logout();
        }

        logined = false;
        EMlogined = false;
        this.save();

        setChanged();
        notifyObservers();
        ApplicationInfo.saveDeviceInfo();

        MessageHelper.getInstance().logout();
        return ret;
    }


    private static final String pref = "privarel.pref";
    private static final String LOGIN_KEY = "AccountManager.logined";
    private static final String EM_LOGIN_KEY = "EM_" + LOGIN_KEY;
    private void save() {
        SharedPreferences sharedPref = HiApplication.getAppContext().getSharedPreferences(pref, Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = sharedPref.edit();
        // When logged in, the account's fields are written; otherwise they are removed, and with
        // no account only the two flags are written.
        if (logined) {
            currentAccount.save(editor);
        } else if (currentAccount != null) {
            currentAccount.clear(editor);
        }
        editor.putBoolean(LOGIN_KEY, logined);
        editor.putBoolean(EM_LOGIN_KEY, EMlogined);
        // commit writes synchronously, so the new state is on disk before login or logout returns.
        editor.commit();
    }

    private void load() {
        SharedPreferences sharedPref = HiApplication.getAppContext().getSharedPreferences(pref, Context.MODE_PRIVATE);
        this.logined = sharedPref.getBoolean(LOGIN_KEY, false);
        this.EMlogined = sharedPref.getBoolean(EM_LOGIN_KEY, false);
        // An account is rebuilt only if the stored flag says logged in; otherwise currentAccount
        // stays null.
        if (logined) {
            currentAccount = new Account(sharedPref);
        }
    }

}
