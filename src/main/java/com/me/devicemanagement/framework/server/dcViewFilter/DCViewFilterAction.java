/*
 * Declares a Struts DispatchAction subclass with no members of its own.
 */
package com.me.devicemanagement.framework.server.dcViewFilter;

import org.apache.struts.actions.DispatchAction;

public class DCViewFilterAction extends DispatchAction {
}
