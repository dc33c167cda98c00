/*
 * Describes the DeskSign bean to Java introspection. It lists fifteen properties, each bound by
 * method name to DeskSign accessors, and offers optional icons. Builder tools and the Introspector
 * read this instead of deriving properties from method names alone.
 */
package norritia.desktop;

import java.awt.Image;
import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.beans.SimpleBeanInfo;

public class DeskSignBeanInfo extends SimpleBeanInfo {
	/**
	 * The class whose methods every descriptor is resolved against.
	 */
	Class beanClass = DeskSign.class;
	/**
	 * Resource names read by getIcon; a name left null yields no icon of that kind.
	 */
	String iconColor16x16Filename;
	String iconColor32x32Filename;
	String iconMono16x16Filename;
	String iconMono32x32Filename;

  /**
   * Properties given a null write method are read-only; only claimerID and signerUID get setters.
   * Every named method must exist on DeskSign with a matching signature, or the PropertyDescriptor
   * constructor throws.
   */
  public PropertyDescriptor[] getPropertyDescriptors() {
	try {
	  PropertyDescriptor _bytes = new PropertyDescriptor ( "bytes", beanClass, "getBytes", null );
	  PropertyDescriptor _claimerID = new PropertyDescriptor ( "claimerID", beanClass, "getClaimerID", "setClaimerID" );
	  PropertyDescriptor _container = new PropertyDescriptor ( "container", beanClass, "getContainer", null );
	  PropertyDescriptor _docID = new PropertyDescriptor ( "docID", beanClass, "getDocID", null );
	  PropertyDescriptor _intentOfSigning = new PropertyDescriptor ( "intentOfSigning", beanClass, "getIntentOfSigning", null );
	  PropertyDescriptor _inutDeviceInfo = new PropertyDescriptor ( "inutDeviceInfo", beanClass, "getInutDeviceInfo", null );
	  PropertyDescriptor _signDate = new PropertyDescriptor ( "signDate", beanClass, "getsignDate", null );
	  PropertyDescriptor _signed = new PropertyDescriptor ( "signed", beanClass, "isSigned", null );
	  PropertyDescriptor _signerAddress = new PropertyDescriptor ( "signerAddress", beanClass, "getSignerAddress", null );
	  PropertyDescriptor _signerDesignation = new PropertyDescriptor ( "signerDesignation", beanClass, "getSignerDesignation", null );
	  PropertyDescriptor _signerName = new PropertyDescriptor ( "signerName", beanClass, "getSignerName", null );
	  PropertyDescriptor _signerOrganisation = new PropertyDescriptor ( "signerOrganisation", beanClass, "getSignerOrganisation", null );
	  PropertyDescriptor _signerRemarks = new PropertyDescriptor ( "signerRemarks", beanClass, "getSignerRemarks", null );
	  PropertyDescriptor _signerUID = new PropertyDescriptor ( "signerUID", beanClass, "getSignerUID", "setSignerUID" );
	  PropertyDescriptor _string = new PropertyDescriptor ( "string", beanClass, "getString", null );

	  PropertyDescriptor[] pds = new PropertyDescriptor[] {
		_bytes,
		_claimerID,
		_container,
		_docID,
		_intentOfSigning,
		_inutDeviceInfo,
		_signDate,
		_signed,
		_signerAddress,
		_signerDesignation,
		_signerName,
		_signerOrganisation,
		_signerRemarks,
		_signerUID,
		_string
	  };
	  return pds;

	} catch ( IntrospectionException ex) {
	    // One accessor that cannot be resolved drops the whole list; the null return tells the
	    // Introspector to fall back to automatic analysis.
	    ex.printStackTrace ();
	}
    return null;
  }

  /**
   * Returns null for an unknown icon kind or when no file name is set; loadImage resolves the name
   * as a resource relative to this class.
   */
  public java.awt.Image getIcon ( int iconKind ) {
	switch ( iconKind ) {
	  case BeanInfo.ICON_COLOR_16x16:
		return iconColor16x16Filename != null ? loadImage ( iconColor16x16Filename ) : null;
	  case BeanInfo.ICON_COLOR_32x32:
		return iconColor32x32Filename != null ? loadImage ( iconColor32x32Filename ) : null;
	  case BeanInfo.ICON_MONO_16x16:
		return iconMono16x16Filename != null ? loadImage ( iconMono16x16Filename ) : null;
	  case BeanInfo.ICON_MONO_32x32:
		return iconMono32x32Filename != null ? loadImage ( iconMono32x32Filename ) : null;
	  }
    return null;
  }
}
