/*
 * Tags an ActionBarController as a BridgeTag; the controller is a plain constructor parameter, so
 * no property keeps it.
 */
package app.init.bridge

import app.toolbar.ActionBarController
import zalmerex.core.BridgeTag

class ControllerBridge(controller: ActionBarController) : BridgeTag
