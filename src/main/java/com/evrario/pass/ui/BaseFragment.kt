/*
 * Base fragment that places child and sibling fragments into containers, switches between them,
 * pops back stacks and drives a loading dialog. The container ID travels through each fragment's
 * arguments: bindContainerId writes it before a fragment is added, and onCreate reads it back, so
 * a later start call knows where its siblings go. onAttach must run before popFragment or the
 * loading methods, because it sets mActivity and creates the dialog. Adds and shows are committed
 * with commit, while pops run executePendingTransactions so the stack changes at once.
 */
package com.evrario.pass.ui

import android.app.Activity
import android.app.Dialog
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentActivity
import android.support.v4.app.FragmentTransaction
import android.view.View
import com.evrario.pass.ui.util.FormValidator as KeyboardUtils
import com.evrario.pass.ui.util.LoadingDialogs

abstract class BaseFragment : Fragment() {

    companion object {
        /**
         * Argument key under which bindContainerId stores the container ID that onCreate reads.
         */
        private const val FRAGMENTATION_ARG_CONTAINER = "fragmentation_arg_container"
    }

    /**
     * Created in onAttach, so showLoading and hideLoading do nothing before the fragment is
     * attached.
     */
    private var loadingDialog: Dialog? = null

    protected lateinit var mActivity: FragmentActivity

    /**
     * 当前Fragment实现的Container ID
     */
    private var containerId = -1

    /**
     * 将目标Fragment绑定到container ID
     * @param containerId container ID
     * @param to 目标Fragment
     */
    protected fun bindContainerId(containerId: Int, to: BaseFragment = this) {
        // Reuses any existing arguments so their other entries are kept, and only the container
        // key is overwritten.
        val args = to.arguments ?: Bundle()
        args.putInt(FRAGMENTATION_ARG_CONTAINER, containerId)
        to.arguments = args
    }

    /**
     * Adds all fragments in one child transaction, each tagged with its class name, and hides all
     * but showPosition; with three fragments and showPosition 1, fragments 0 and 2 are added
     * hidden, and an out-of-range position leaves every one hidden.
     */
    protected fun loadMultiRootFragments(containerId: Int, showPosition: Int, vararg targetFragments: BaseFragment) {
        val childFragmentTransaction = childFragmentManager.beginTransaction()!!
        targetFragments.forEachIndexed { index, fragment ->
            bindContainerId(containerId, fragment)
            childFragmentTransaction.add(containerId, fragment, fragment.javaClass.name)
            if (index != showPosition) {
                childFragmentTransaction.hide(fragment)
            }
        }
        commitTransaction(childFragmentTransaction)
    }

    /**
     * Adds a single child fragment; when addToBackStack is true the entry is named after its
     * class, which the back handling in PassNavigationFragment counts.
     */
    protected fun loadRootFragment(containerId: Int, addToBackStack: Boolean, targetFragment  : BaseFragment){
        val childFragmentTransaction = childFragmentManager.beginTransaction()!!
        bindContainerId(containerId, targetFragment)
        childFragmentTransaction
                .add(containerId, targetFragment, targetFragment.javaClass.name)
        if (addToBackStack) {
            childFragmentTransaction.addToBackStack(targetFragment.javaClass.name)
        }
        commitTransaction(childFragmentTransaction)
    }


    /**
     * 切换Fragment
     * @param showFragment 要显示的Fragment
     * @param hideFragment 要隐藏的Fragment
     */
    fun showHideFragment(showFragment: BaseFragment, hideFragment: BaseFragment) {

        // The same fragment would be both shown and hidden, so nothing is done.
        if (showFragment == hideFragment) return

        val childFragmentTransaction = childFragmentManager?.beginTransaction()!!

        childFragmentTransaction
                .show(showFragment)
                .hide(hideFragment)
                .commit()
    }

    /**
     * 启动同级Fragment
     * @param targetFragment 目标Fragment
     * @param addToBackStack 是否加入回退栈
     * @param animated 是否使用转场动画
     */
    fun start(targetFragment: BaseFragment, addToBackStack: Boolean = true, animated: Boolean = true) {
        // The navigation fragment sits at the top of the flow and has no sibling container to
        // start into.
        if (this is PassNavigationFragment) {
            throw IllegalAccessException("PassNavigationFragment不允许启动同级Fragment")
        }
        // Siblings go into the manager that holds this fragment, inside the container this
        // fragment was bound to; this fragment is hidden rather than removed, so popping the back
        // stack shows it again.
        val supportFragmentManager = fragmentManager!!
        val transaction = supportFragmentManager.beginTransaction()!!
        if (animated) {
            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
            transaction.setCustomAnimations(R.anim.lib_pass_anim_fragment_enter,
                    R.anim.lib_pass_anim_fragment_pop_exit,
                    R.anim.lib_pass_anim_fragment_pop_enter,
                    R.anim.lib_pass_anim_fragment_exit)
        } else {
            transaction.setTransition(FragmentTransaction.TRANSIT_NONE)
            transaction.setCustomAnimations(R.anim.lib_pass_no_anim,
                    R.anim.lib_pass_no_anim,
                    R.anim.lib_pass_no_anim,
                    R.anim.lib_pass_no_anim)
        }

        // Binding the same container lets the new fragment start further siblings in the same
        // place.
        bindContainerId(containerId, targetFragment)
        transaction
                .add(containerId, targetFragment, targetFragment::class.java.name)
                .hide(this@BaseFragment)
        if (addToBackStack) {
            transaction.addToBackStack(targetFragment::class.java.name)
        }

        commitTransaction(transaction)
    }

    private fun commitTransaction(childFragmentTransaction: FragmentTransaction) {
        childFragmentTransaction.commit()
    }

    fun showLoading() {
        loadingDialog?.let {
            LoadingDialogs.showDialog(it)
        }
    }

    fun hideLoading() {
        loadingDialog?.let {
            LoadingDialogs.dismissDialog(it)
        }
    }

    fun popFragment() {
        KeyboardUtils.hideKeyboard(mActivity)
        if (this is PassNavigationFragment) {
            // Popping the navigation fragment's own entry ends the flow, so the result is reported
            // as a failure afterwards.
            fragmentManager!!.popBackStack()
            fragmentManager!!.executePendingTransactions()
            PassUIManager.onResult(PassResult.FailureResult)
        } else {
            // A single entry is this stack's root, so the pop is passed to the parent instead; the
            // chain ends at PassNavigationFragment, which pops itself.
            if (fragmentManager!!.backStackEntryCount == 1) {
                (parentFragment as? BaseFragment)?.popFragment()
            } else {
                fragmentManager!!.popBackStack()
                fragmentManager!!.executePendingTransactions()
            }
        }
    }

    fun popChildFragment() {
        childFragmentManager.popBackStack()
        childFragmentManager.executePendingTransactions()
    }

    /**
     * Returns false by default; PassNavigationFragment.handleBack asks the deepest fragment and
     * each of its parents in turn, and a true answer stops its own back handling.
     */
    open fun interceptBack() = false

    /**
     * Looks a view up in this fragment's view; subclasses may keep what they found until
     * clearViewCache.
     */
    open fun findCachedView(viewId: Int): View? = view?.findViewById(viewId)

    open fun clearViewCache() {}

    /**
     * Throws if called when the fragment has no view, for example before onCreateView or after
     * onDestroyView.
     */
    fun requireView() = view!!

    val hostActivity get() = mActivity

    override fun onAttach(activity: Activity?) {
        super.onAttach(activity)
        // The cast throws if the host is not a FragmentActivity.
        mActivity = activity as FragmentActivity
        loadingDialog = LoadingDialogs.createLoadingDialog(activity)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Falls back to -1 only when there are no arguments; arguments without the key give
        // getInt's default of 0.
        containerId = arguments?.getInt(FRAGMENTATION_ARG_CONTAINER) ?: -1
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

}
