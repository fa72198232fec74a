/*
 * Forwards each ad flow SDK callback to the matching dispatch method on the parent
 * WebviewFabricView, passing on the view id that the SDK reports.
 */
package com.jalbenix.adflow.widget

import com.velsalix.adflowsdk.adflow.publiccontracts.IAdflowListener

class AdFlowListener(
  private val parent: WebviewFabricView,
  private val viewId: String
): IAdflowListener {

  override fun onViewLoaded(viewId: String) {
    parent.dispatchAdFlowContainerShow(viewId)
  } 

  override fun onViewDismiss(viewId: String) { 
    parent.dispatchAdFlowContainerClosed(viewId) 
  }

  override fun onInternalAdLaunched(viewId: String) { 
    parent.dispatchInternalAdShown(viewId) 
  }

  override fun onInternalAdClosed(viewId: String) { 
    parent.dispatchInternalAdClosed(viewId) 
  }

  override fun onContentHeightChanged(viewId: String, height: String) { 
    // Heights arrive as text and are truncated, so "240.9" gives 240; blank or non-numeric text
    // gives 0.
    val heightInt = height.toDoubleOrNull()?.toInt() ?: 0
    parent.dispatchHeightChanged(viewId, heightInt) 
  }
}
