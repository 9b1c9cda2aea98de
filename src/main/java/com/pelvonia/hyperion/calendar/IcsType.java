/*
 * Enumerates three ICS type constants: normal, remove and follow.
 */
package com.pelvonia.hyperion.calendar;

public enum IcsType {
		IcsTypeNormal,
		IcsTypeRemove,
		IcsTypeFollow
}
