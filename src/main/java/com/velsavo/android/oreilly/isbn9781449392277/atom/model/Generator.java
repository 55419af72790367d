package com.velsavo.android.oreilly.isbn9781449392277.atom.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.velsavo.android.oreilly.isbn9781449392277.atom.parser.ElementHandler;
import com.velsavo.android.oreilly.isbn9781449392277.atom.parser.ParseException;

/**
 * Losely follows Atom protocol RFC 4287
 * 
 */
public class Generator extends TextConstruct {

	/**
	 * Stores the uri of the generator.
	 */
	private String uri;

	/**
	 * Stores the version of the generator
	 */
	private String version;

	public Generator() {
		super();
	}

	public Generator(Parcel source) {
		super(source);
		this.uri = source.readString();
		this.version = source.readString();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		dest.writeString(uri);
		dest.writeString(version);
	}

	/**
	 * Returns the URI of the generator.
	 * 
	 * @return The URI of the generator.
	 */
	public String getUri() {
		return uri;
	}

	/**
	 * Returns the version of the generator.
	 * 
	 * @return The version of the generator.
	 */
	public String getVersion() {
		return version;
	}

	@Override
	ElementHandler getHandler() {
		return new GeneratorHandler();
	}

	/**
	 * Manages the parsing of generators.
	 * 
	 */
	public class GeneratorHandler extends TextConstructHandler {
		@Override
		public void processAttribute(String namespace, String qualifiedName,
				String localName, String attrValue) throws ParseException {
			// Only attributes with no namespace are read. The text construct still gets every
			// attribute, so attributes such as type keep working.
			if (namespace.equals("")) {
				if (localName.equals("uri")) {
					uri = attrValue;
				} else if (localName.equals("version")) {
					version = attrValue;
				}
			}
			super.processAttribute(namespace, qualifiedName, localName, attrValue);
		}
	}

	public static final Parcelable.Creator<Generator> CREATOR = new Parcelable.Creator<Generator>() {
		public Generator createFromParcel(Parcel in) {
			return new Generator(in);
		}

		public Generator[] newArray(int size) {
			return new Generator[size];
		}
	};
}
