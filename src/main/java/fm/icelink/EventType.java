package fm.icelink;

// The server events: each request raises a before event, which a handler can cancel, then an after event.
enum EventType {
	BeforeAllocate, AfterAllocate, BeforeRefresh, AfterRefresh, BeforeCreatePermission, AfterCreatePermission, BeforeConnect, AfterConnect, BeforeConnectionBind, AfterConnectionBind
}
