// Replacement for the Evernote service (which can't be reached here): the UserStore and NoteStore
// calls the app makes, in the served thrift binary protocol over HTTP on 127.0.0.1, keeping notes,
// notebooks, tags and update sequence numbers in memory. Sign-in is not rebuilt: any token is let in.
package servers;

import com.evernote.edam.error.EDAMNotFoundException;
import com.evernote.edam.notestore.NoteFilter;
import com.evernote.edam.notestore.NoteList;
import com.evernote.edam.notestore.SyncChunk;
import com.evernote.edam.notestore.SyncChunkFilter;
import com.evernote.edam.type.Note;
import com.evernote.edam.type.NoteAttributes;
import com.evernote.edam.type.Notebook;
import com.evernote.edam.type.Tag;
import com.evernote.edam.type.User;
import com.evernote.thrift.TBase;
import com.evernote.thrift.TException;
import com.evernote.thrift.protocol.TBinaryProtocol;
import com.evernote.thrift.protocol.TField;
import com.evernote.thrift.protocol.TList;
import com.evernote.thrift.protocol.TMessage;
import com.evernote.thrift.protocol.TMessageType;
import com.evernote.thrift.protocol.TProtocol;
import com.evernote.thrift.protocol.TProtocolUtil;
import com.evernote.thrift.protocol.TStruct;
import com.evernote.thrift.protocol.TType;
import com.evernote.thrift.transport.TTransport;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class EvernoteService {
	private final Map<String, Note> _notes = new LinkedHashMap<String, Note>();
	private final Map<String, Integer> _expunged = new LinkedHashMap<String, Integer>();
	private final List<Notebook> _notebooks = new ArrayList<Notebook>();
	private final List<Tag> _tags = new ArrayList<Tag>();
	private int _usn;
	private int _nextGuid;
	private HttpServer _server;

	public EvernoteService() {
		Notebook notebook = new Notebook();
		notebook.setGuid(guid());
		notebook.setName("My Notebook");
		notebook.setDefaultNotebook(true);
		_notebooks.add(notebook);
	}

	private String guid() {
		return String.format("%08d-0000-0000-0000-000000000000", ++_nextGuid);
	}

	public EvernoteService start(int port) throws IOException {
		_server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		_server.createContext("/edam/", this::handle);
		_server.start();
		return this;
	}

	public void stop() {
		_server.stop(0);
	}

	/** What the "evernote.host" setting points at. */
	public String host() {
		return "http://127.0.0.1:" + _server.getAddress().getPort();
	}

	/** A byte-stream transport over one request and its reply. */
	private static class Transport extends TTransport {
		private final InputStream _in;
		final ByteArrayOutputStream out = new ByteArrayOutputStream();

		Transport(InputStream in) {
			_in = in;
		}

		public boolean isOpen() {
			return true;
		}

		public void open() {
		}

		public void close() {
		}

		public int read(byte[] buf, int off, int len) throws com.evernote.thrift.transport.TTransportException {
			try {
				int n = _in.read(buf, off, len);
				if (n < 0)
					throw new com.evernote.thrift.transport.TTransportException("end of request");
				return n;
			} catch (IOException e) {
				throw new com.evernote.thrift.transport.TTransportException(e);
			}
		}

		public void write(byte[] buf, int off, int len) {
			out.write(buf, off, len);
		}
	}

	private void handle(HttpExchange exchange) throws IOException {
		Transport transport = new Transport(exchange.getRequestBody());
		TProtocol protocol = new TBinaryProtocol(transport);
		try {
			synchronized (this) {
				dispatch(protocol);
			}
		} catch (TException e) {
			exchange.sendResponseHeaders(500, -1);
			return;
		}
		byte[] bytes = transport.out.toByteArray();
		exchange.getResponseHeaders().set("Content-Type", "application/x-thrift");
		exchange.sendResponseHeaders(200, bytes.length);
		exchange.getResponseBody().write(bytes);
		exchange.close();
	}

	/** The argument structs each call takes, by field id. */
	private static TBase<?> argument(String method, short id) {
		if (method.equals("getFilteredSyncChunk") && id == 4)
			return new SyncChunkFilter();
		if (method.equals("findNotes") && id == 2)
			return new NoteFilter();
		if ((method.equals("createNote") || method.equals("updateNote")) && id == 2)
			return new Note();
		return null;
	}

	private void dispatch(TProtocol in) throws TException {
		TMessage message = in.readMessageBegin();
		Map<Short, Object> args = new HashMap<Short, Object>();
		in.readStructBegin();
		for (TField field = in.readFieldBegin(); field.type != TType.STOP; field = in.readFieldBegin()) {
			TBase<?> struct = argument(message.name, field.id);
			if (struct != null) {
				struct.read(in);
				args.put(field.id, struct);
			} else if (field.type == TType.STRING) {
				args.put(field.id, in.readString());
			} else if (field.type == TType.I32) {
				args.put(field.id, in.readI32());
			} else if (field.type == TType.I16) {
				args.put(field.id, in.readI16());
			} else if (field.type == TType.BOOL) {
				args.put(field.id, in.readBool());
			} else {
				TProtocolUtil.skip(in, field.type);
			}
			in.readFieldEnd();
		}
		in.readStructEnd();
		in.readMessageEnd();

		Object result;
		try {
			result = call(message.name, args);
		} catch (EDAMNotFoundException e) {
			reply(in, message, (short) 3, TType.STRUCT, e);
			return;
		}
		byte type = result instanceof Boolean ? TType.BOOL : result instanceof List ? TType.LIST : TType.STRUCT;
		reply(in, message, (short) 0, type, result);
	}

	private static void reply(TProtocol out, TMessage message, short id, byte type, Object value) throws TException {
		out.writeMessageBegin(new TMessage(message.name, TMessageType.REPLY, message.seqid));
		out.writeStructBegin(new TStruct(message.name + "_result"));
		out.writeFieldBegin(new TField("", type, id));
		if (value instanceof Boolean) {
			out.writeBool((Boolean) value);
		} else if (value instanceof List) {
			List<?> list = (List<?>) value;
			out.writeListBegin(new TList(TType.STRUCT, list.size()));
			for (Object item : list)
				((TBase<?>) item).write(out);
			out.writeListEnd();
		} else {
			((TBase<?>) value).write(out);
		}
		out.writeFieldEnd();
		out.writeFieldStop();
		out.writeStructEnd();
		out.writeMessageEnd();
	}

	private Object call(String method, Map<Short, Object> args) throws EDAMNotFoundException {
		if (method.equals("checkVersion"))
			return (Short) args.get((short) 2) == 1 && (Short) args.get((short) 3) <= 25;
		if (method.equals("getUser")) {
			User user = new User();
			user.setUsername("evernote-user");
			return user;
		}
		if (method.equals("listNotebooks"))
			return _notebooks;
		if (method.equals("listTags"))
			return _tags;
		if (method.equals("getFilteredSyncChunk"))
			return syncChunk((Integer) args.get((short) 2), (Integer) args.get((short) 3),
					(SyncChunkFilter) args.get((short) 4));
		if (method.equals("findNotes"))
			return findNotes(((NoteFilter) args.get((short) 2)).getWords());
		// Only the withContent flag (field 3) is honoured here; the resource flags that the
		// Evernote service takes are ignored.
		if (method.equals("getNote")) {
			Note note = _notes.get(args.get((short) 2));
			if (note == null)
				throw new EDAMNotFoundException();
			Note copy = note.deepCopy();
			if (!(Boolean) args.get((short) 3))
				copy.setContent(null);
			return copy;
		}
		Note note = (Note) args.get((short) 2);
		if (method.equals("updateNote") && !_notes.containsKey(note.getGuid()))
			throw new EDAMNotFoundException();
		return save(note);
	}

	/** What the app or another client saves: a note gets a guid if new, and the next USN. */
	public synchronized Note save(Note note) {
		if (!note.isSetGuid())
			note.setGuid(guid());
		if (!note.isSetNotebookGuid())
			note.setNotebookGuid(_notebooks.get(0).getGuid());
		if (!note.isSetAttributes())
			note.setAttributes(new NoteAttributes());
		note.setUpdateSequenceNum(++_usn);
		if (note.getTagNames() != null)
			for (String name : note.getTagNames())
				addTag(name);
		_notes.put(note.getGuid(), note);
		Note reply = note.deepCopy();
		reply.setContent(null);
		return reply;
	}

	public synchronized void addTag(String name) {
		for (Tag tag : _tags)
			if (tag.getName().equals(name))
				return;
		Tag tag = new Tag();
		tag.setGuid(guid());
		tag.setName(name);
		_tags.add(tag);
	}

	public synchronized String addNotebook(String name) {
		Notebook notebook = new Notebook();
		notebook.setGuid(guid());
		notebook.setName(name);
		_notebooks.add(notebook);
		return notebook.getGuid();
	}

	/** What another client does: the note is gone, and syncs report its guid as expunged. */
	public synchronized void expunge(String guid) {
		_notes.remove(guid);
		_expunged.put(guid, ++_usn);
	}

	public synchronized List<Note> notes() {
		return new ArrayList<Note>(_notes.values());
	}

	private SyncChunk syncChunk(int afterUsn, int maxEntries, SyncChunkFilter filter) {
		SyncChunk chunk = new SyncChunk();
		chunk.setCurrentTime(System.currentTimeMillis());
		chunk.setUpdateCount(_usn);
		int high = afterUsn;
		List<Note> notes = new ArrayList<Note>();
		for (Note note : _notes.values()) {
			if (note.getUpdateSequenceNum() <= afterUsn || notes.size() >= maxEntries)
				continue;
			// Only the content-class requirement and the note and expunged flags of the filter are
			// applied; the chunk never carries notebooks or tags, even when the filter asks for
			// them.
			if (filter.isSetRequireNoteContentClass()
					&& !filter.getRequireNoteContentClass().equals(note.getAttributes().getContentClass()))
				continue;
			Note entry = note.deepCopy();
			entry.setContent(null);
			entry.setResources(null);
			notes.add(entry);
			high = Math.max(high, note.getUpdateSequenceNum());
		}
		if (filter.isIncludeNotes())
			chunk.setNotes(notes);
		if (filter.isIncludeExpunged()) {
			List<String> expunged = new ArrayList<String>();
			for (Map.Entry<String, Integer> e : _expunged.entrySet())
				if (e.getValue() > afterUsn) {
					expunged.add(e.getKey());
					high = Math.max(high, e.getValue());
				}
			chunk.setExpungedNotes(expunged);
		}
		// Once the client has seen everything, its high USN is the server's count.
		chunk.setChunkHighUSN(notes.size() < maxEntries ? Math.max(high, _usn) : high);
		return chunk;
	}

	/** Words and "tag:name" terms, all of which a note must match. */
	private NoteList findNotes(String words) {
		List<Note> found = new ArrayList<Note>();
		for (Note note : _notes.values()) {
			boolean match = true;
			java.util.regex.Matcher terms = java.util.regex.Pattern.compile("tag:\"[^\"]*\"|\\S+")
					.matcher(words == null ? "" : words);
			while (terms.find()) {
				String term = terms.group();
				if (term.startsWith("tag:")) {
					String tag = term.substring(4).replace("\"", "");
					match &= note.getTagNames() != null && note.getTagNames().contains(tag);
				} else {
					String text = (note.getTitle() + " " + note.getContent()).toLowerCase();
					match &= text.contains(term.toLowerCase());
				}
			}
			if (match) {
				Note entry = note.deepCopy();
				entry.setContent(null);
				found.add(entry);
			}
		}
		NoteList list = new NoteList();
		list.setStartIndex(0);
		list.setTotalNotes(found.size());
		list.setNotes(found);
		return list;
	}
}
