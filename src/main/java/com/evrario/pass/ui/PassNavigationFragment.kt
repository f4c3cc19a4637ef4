/*
 * Hosts the pass flow: when its view is created it loads the root fragment that matches
 * PassUIManager.passFlow, and handleBack decides what a back press does. A back press first goes
 * through interceptBack, starting at the deepest fragment and moving up through its parents. If
 * none claims it, the child back stack is popped while it holds more than one entry. Otherwise the
 * navigation fragment pops itself, which reports a failure result. handleBack returns true on
 * every path.
 */
package com.evrario.pass.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.evrario.pass.ui.forgetpassword.ForgetPasswordRootFragment
import com.evrario.pass.ui.login.LoginRootFragment
import com.evrario.pass.ui.register.RegisterRootFragment

class PassNavigationFragment : BaseFragment() {
    companion object {
        fun newInstance(containerId: Int) = PassNavigationFragment().apply {
            bindContainerId(containerId)
        }
    }

    /**
     * Recurses up through parentFragment, so one intercepting ancestor is enough, and a null
     * parent ends the walk with false.
     */
    private fun isBackHandledByParent(baseFragment: BaseFragment?): Boolean {
        return baseFragment?.let { parent ->
            parent.interceptBack() || isBackHandledByParent(parent.parentFragment as BaseFragment?)
        } ?: false
    }

    fun handleBack(): Boolean {
        //判断最上层的Fragment及其父Fragment是否拦截返回
        if (isBackHandledByParent(generateSequence(mActivity.supportFragmentManager.fragments.lastOrNull()) { it.childFragmentManager.fragments.lastOrNull() }.lastOrNull() as? BaseFragment)) {
            return true
        }
        // The root is added to the back stack, so one entry means only the root is left, and then
        // the whole flow is popped instead.
        childFragmentManager.takeIf { it.backStackEntryCount > 1 }?.let {
            popChildFragment()
            return true
        }
        popFragment()
        return true
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
            inflater.inflate(R.layout.lib_pass_fragment_pass_navigation, container, false)

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        when (PassUIManager.passFlow) {
            is PassFlow.LoginFlow -> {
                // Adding the root with addToBackStack true starts the child back stack at one
                // entry, which handleBack relies on.
                loadRootFragment(R.id.passFragmentContainerFl, true, LoginRootFragment.newInstance())
            }
            PassFlow.RegisterFlow -> {
                loadRootFragment(R.id.passFragmentContainerFl, true, RegisterRootFragment.newInstance())
            }
            PassFlow.ForgetPasswordFlow -> {
                loadRootFragment(R.id.passFragmentContainerFl, true, ForgetPasswordRootFragment.newInstance())
            }
        }

        this.view?.requestFocus()
    }

}
