package com.aldemex.communications.storage;

import com.aldemex.communications.context.CommunicationsContext;

/**
 * The file, in the context's storage folder, where an installation's events are recorded.
 */
public class EventStorageBucket {
	protected CommunicationsContext _context;
	protected String _fileName;

	public EventStorageBucket(CommunicationsContext ctx, String fileName) {
		_context = ctx;
		_fileName = fileName;
	}
}
