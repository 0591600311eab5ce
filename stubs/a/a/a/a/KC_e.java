/*
 * A small stand-in for the Android support library's Fragment, handing on to the platform's
 * android.app.Fragment: the support library's short method names are bridged to the platform
 * lifecycle, so a subclass may override either name and still be called.
 */
package a.a.a.a;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class KC_e extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return a(inflater, container, savedInstanceState);
    }

    /**
     * onCreateView.
     */
    public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        a(savedInstanceState);
    }

    /**
     * onActivityCreated.
     */
    public void a(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        d(outState);
    }

    /**
     * onSaveInstanceState.
     */
    public void d(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDestroyView() {
        e();
    }

    /**
     * onDestroyView; its base work is r().
     */
    public void e() {
        r();
    }

    /**
     * The base onDestroyView work, the platform's.
     */
    public void r() {
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        p();
    }

    /**
     * onDestroy.
     */
    public void p() {
        super.onDestroy();
    }

    /**
     * setArguments.
     */
    public void f(Bundle args) {
        setArguments(args);
    }

    /**
     * getArguments.
     */
    public final Bundle g() {
        return getArguments();
    }

    /**
     * getActivity.
     */
    public final KC_f h() {
        return (KC_f) getActivity();
    }

    /**
     * getChildFragmentManager.
     */
    public final KC_h j() {
        return new KC_h(getChildFragmentManager());
    }

    /**
     * getView.
     */
    public final View o() {
        return getView();
    }
}
