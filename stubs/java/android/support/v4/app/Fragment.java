// Stand-in for the support library's Fragment. android.app.Fragment#getChildFragmentManager() is
// final, so this class can't extend it: it owns a framework fragment (Host) that the framework
// FragmentManager runs, and the Host hands its lifecycle calls on to it.
package android.support.v4.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class Fragment {

    private Bundle arguments;
    private Host host;

    public Fragment() {
    }

    Host host() {
        if (host == null) {
            host = new Host();
            host.fragment = this;
        }
        return host;
    }

    public void setArguments(Bundle args) {
        arguments = args;
    }

    public Bundle getArguments() {
        return arguments;
    }

    public Activity getActivity() {
        return host == null ? null : host.getActivity();
    }

    public Context getContext() {
        return host == null ? null : host.getContext();
    }

    public View getView() {
        return host == null ? null : host.getView();
    }

    public boolean isAdded() {
        return host != null && host.isAdded();
    }

    public String getString(int resId) {
        return host().getString(resId);
    }

    public void startActivity(Intent intent) {
        host().startActivity(intent);
    }

    public void setRetainInstance(boolean retain) {
        host().setRetainInstance(retain);
    }

    public FragmentManager getChildFragmentManager() {
        // A new wrapper each call, where the library returns the same manager every time.
        return new FragmentManager(host().getChildFragmentManager());
    }

    public void onAttach(Activity activity) {
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return null;
    }

    public void onActivityCreated(Bundle savedInstanceState) {
    }

    public void onDestroyView() {
    }

    /**
     * The framework fragment behind a support Fragment. Public, static and with a no-arg
     * constructor, as the framework demands; one it re-creates from saved state has no support
     * Fragment and stays empty.
     */
    public static class Host extends android.app.Fragment {
        Fragment fragment;

        @Override
        public void onAttach(Activity activity) {
            super.onAttach(activity);
            if (fragment != null) fragment.onAttach(activity);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return fragment == null ? null : fragment.onCreateView(inflater, container, savedInstanceState);
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
            if (fragment != null) fragment.onActivityCreated(savedInstanceState);
        }

        @Override
        public void onDestroyView() {
            super.onDestroyView();
            if (fragment != null) fragment.onDestroyView();
        }
    }
}
