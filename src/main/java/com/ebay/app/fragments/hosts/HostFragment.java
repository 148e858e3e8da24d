/*
 * Gives each drawer entry its own navigation stack inside its child fragment manager. onCreate
 * puts the root in place on a fresh start, and the stack calls change the stack from there. A back
 * stack listener and onResume keep the drawer toggle in step with the stack's depth.
 * setHostActivity must be called before the toggle can change at all, and setClearOnResume puts
 * off a reset until the next resume.
 */
package com.ebay.app.fragments.hosts;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ebay.app.R;
import com.ebay.app.activity.DrawerActivity;
import com.ebay.app.activity.HostActivity;
import com.ebay.app.fragments.BaseFragment;

/**
 * One drawer entry: a fragment that keeps its own stack of child fragments in its container.
 * The initial fragment is the root and is never on the back stack; every pushed fragment is
 * tagged and named on the back stack with its class name, which HostActivity and DrawerActivity
 * rely on to find the fragment on top.
 */
public abstract class HostFragment extends Fragment implements BaseFragment.HostFragmentInterface {

    private HostActivity hostActivity;
    private boolean suppressPageView = false;
    private boolean clearOnResume = false;

    /**
     * Every child transaction uses this id, and the host_fragment layout must contain it.
     */
    public static int getFragmentContainer() {
        return R.id.host_fragment_container;
    }

    /**
     * Returns a new instance of the root fragment of this host.
     */
    public abstract BaseFragment getInitialFragment();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A restored host gets its child fragments back from the saved state.
        if (savedInstanceState == null) {
            // Only a fresh start adds the root; after a restore the fragment manager brings back
            // the old children, and a second root would be stacked over them.
            BaseFragment initial = getInitialFragment();
            // The root is added without addToBackStack, so back never removes it.
            getChildFragmentManager().beginTransaction()
                    .add(getFragmentContainer(), initial, initial.getClass().getName())
                    .commit();
        }

        // The drawer icon turns into an up arrow while fragments are stacked over the root, and
        // follows the stack of whichever host is shown.
        getChildFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                if (!isDetached()) {
                    refreshDrawerIndicator();
                }
            }
        });
    }

    private void refreshDrawerIndicator() {
        // A null or non-drawer host activity leaves the toggle untouched.
        if (hostActivity instanceof DrawerActivity) {
            ((DrawerActivity) hostActivity).getDrawerToggle().setDrawerIndicatorEnabled(
                    getChildFragmentManager().getBackStackEntryCount() == 0);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.host_fragment, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        refreshDrawerIndicator();
        if (clearOnResume) {
            clearOnResume = false;
            // The reset happens on the next resume, so getInitialFragment is asked at that moment,
            // for example after the login state has changed.
            replaceStack(getInitialFragment());
        }
    }

    /**
     * Children start activities through their host (getParentFragment()), so the result is handed
     * on to the fragment being shown.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Looks up the child shown in the container, which is the top of the stack.
        Fragment current = getChildFragmentManager().findFragmentById(getFragmentContainer());
        if (current != null) {
            current.onActivityResult(requestCode, resultCode, data);
        }
    }

    public void setHostActivity(HostActivity hostActivity) {
        this.hostActivity = hostActivity;
    }

    public boolean isSuppressPageView() {
        return suppressPageView;
    }

    public void setSuppressPageView(boolean suppressPageView) {
        this.suppressPageView = suppressPageView;
    }

    /**
     * The stack goes back to a new initial fragment the next time this host resumes.
     */
    public void setClearOnResume() {
        clearOnResume = true;
    }

    /*
     * ============================================================ HostFragmentInterface
     * ===================================================================
     */
    @Override
    public void pushToStack(BaseFragment newFragment) {
        String name = newFragment.getClass().getName();
        FragmentTransaction ft = getChildFragmentManager().beginTransaction();
        // replace takes the current child out of the container; it comes back when this entry is
        // popped.
        ft.replace(getFragmentContainer(), newFragment, name);
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        // The class name serves as both tag and entry name, and clearStackToFragment matches
        // against it.
        ft.addToBackStack(name);
        ft.commit();
    }

    /**
     * The back stack is emptied and newFragment becomes the root.
     */
    @Override
    public void replaceStack(BaseFragment newFragment) {
        FragmentManager cfm = getChildFragmentManager();
        // The pop and the commit that follows are both queued and run in that order. Example: with
        // three entries stacked, all three are popped, then newFragment takes the old root's place
        // with no entry, leaving depth 0.
        cfm.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        cfm.beginTransaction()
                .replace(getFragmentContainer(), newFragment, newFragment.getClass().getName())
                .commit();
    }

    /**
     * Back to the root fragment.
     */
    @Override
    public void clearStack() {
        // Pops every entry, leaving the root added in onCreate or by replaceStack.
        getChildFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }

    /**
     * Pops down to the newest entry of that class, which stays shown. When no entry has that name
     * (e.g. it is the root), the stack is cleared to the root.
     */
    @Override
    public void clearStackToFragment(String fragmentName) {
        FragmentManager cfm = getChildFragmentManager();
        // Searched from the newest entry down. A popBackStack with a name that is not on the stack
        // does nothing, hence the fallback. Example: with entries A, B, A, C, asking for A pops
        // only C.
        for (int i = cfm.getBackStackEntryCount() - 1; i >= 0; i--) {
            if (fragmentName.equals(cfm.getBackStackEntryAt(i).getName())) {
                cfm.popBackStack(fragmentName, 0);
                return;
            }
        }
        clearStack();
    }

    @Override
    public void popStack() {
        getChildFragmentManager().popBackStack();
    }

    /**
     * newFragment takes the place of the fragment on top, keeping the stack depth.
     */
    @Override
    public void swapTopStackFragment(BaseFragment newFragment) {
        FragmentManager cfm = getChildFragmentManager();
        // Example: at depth 2 the pop leaves 1 and the push makes 2 again. At depth 0 only the
        // root exists, so it is replaced without adding an entry.
        if (cfm.getBackStackEntryCount() > 0) {
            cfm.popBackStack();
            pushToStack(newFragment);
        } else {
            cfm.beginTransaction()
                    .replace(getFragmentContainer(), newFragment, newFragment.getClass().getName())
                    .commit();
        }
    }
}
