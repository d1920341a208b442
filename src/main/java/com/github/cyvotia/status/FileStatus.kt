/*
 * String value of a blocked file status, the value isBlocked matches.
 */
package com.github.cyvotia.status

public object FileStatus {

	public const val BLOCKED: String = "blocked"

}
