package app.init.bridge

import app.toolbar.ActionBar2
import zalmerex.core.BridgeTag

/**
 * Marks a toolbar as a BridgeTag; the controller is not kept as a property.
 */
class ControllerBridge(controller: ActionBar2) : BridgeTag
