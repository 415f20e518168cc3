/*
 * Passed to the complete callback of create; it carries no data.
 */
package fm.icelink;

import fm.Dynamic;

class ICECreateCompleteArgs extends Dynamic
{
}
