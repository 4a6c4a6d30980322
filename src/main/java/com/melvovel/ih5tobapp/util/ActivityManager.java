/*
 * Keeps a stack of weakly referenced activities so screens can be found and finished from anywhere
 * without the manager keeping them alive. Callers add entries with pushActivity. The pop, remove
 * and popAllActivityExceptOne methods take entries out, and currentActivity reads the top one.
 * Only these calls remove entries, so an entry whose activity was collected stays until a caller
 * removes it.
 */
package com.melvovel.ih5tobapp.util;

import android.app.Activity;
import android.support.annotation.Nullable;

import com.socks.library.KLog;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.Stack;

public class ActivityManager {

    /**
     * Created lazily by getInstance, which checks, locks and checks again so only one instance is
     * built.
     */
    private static ActivityManager sInstance;

    private Stack<WeakReference<Activity>> mWRActivityStack;

    private ActivityManager() {
        if (mWRActivityStack == null) {
            mWRActivityStack = new Stack<>();
        }
    }

    public static ActivityManager getInstance() {
        if (sInstance == null) {
            synchronized (ActivityManager.class) {
                if (sInstance == null) {
                    sInstance = new ActivityManager();
                }
            }
        }
        return sInstance;
    }

    /**
     * The caller must keep this exact WeakReference instance. WeakReference does not override
     * equals, so the later remove calls find the entry by identity.
     */
    public void pushActivity(WeakReference<Activity> wrActivity) {
        if (mWRActivityStack == null) {
            mWRActivityStack = new Stack<>();
        }
        mWRActivityStack.add(wrActivity);
    }


    public void popActivity() {
        // lastElement throws NoSuchElementException on an empty stack, so call this only after at
        // least one push.
        WeakReference<Activity> wrActivity = mWRActivityStack.lastElement();
        Activity activity = wrActivity.get();
        // If the activity was already collected, nothing is finished and the entry is left in
        // place.
        if (activity != null) {
            activity.finish();
            mWRActivityStack.remove(wrActivity);
            KLog.i(activity.getClass());
        }
    }

    public void popActivity(WeakReference<Activity> wrActivity) {
        Activity weakActivity = wrActivity.get();
        if (weakActivity != null) {
            weakActivity.finish();
            mWRActivityStack.remove(wrActivity);
            KLog.i(weakActivity.getClass());
        }
    }

    /**
     * Drops the pushed entry without finishing its activity.
     */
    public void removeActivity(WeakReference<Activity> wrActivity) {
        mWRActivityStack.remove(wrActivity);
    }

    @Nullable
    public Activity currentActivity() {
        // Returns null both for an empty stack and when the top activity has been collected.
        return mWRActivityStack.size() > 0 ? mWRActivityStack.lastElement().get() : null;
    }

    /**
     * Entries are matched by class, not by instance, so every activity of the same class as the
     * kept one survives. For example, with stack [Main, Detail, Main] and a Main reference, only
     * Detail is finished and removed.
     */
    public void popAllActivityExceptOne(WeakReference<Activity> exWrActivity) {
        Iterator<WeakReference<Activity>> wrIterator = mWRActivityStack.iterator();
        while (wrIterator.hasNext()){
            Activity activity = wrIterator.next().get();
            if (activity == null) {
                continue;
            }
            if (!exWrActivity.get().getClass().equals(activity.getClass())) {
                activity.finish();
                // Removing through the iterator keeps the loop from failing with
                // ConcurrentModificationException.
                wrIterator.remove();
            }
        }
    }


}
