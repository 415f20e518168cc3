/*
 * Lists relay operations; Allocate is the only constant.
 */
package fm.icelink;

enum RelayOperation {
	Allocate
}
