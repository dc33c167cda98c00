/*
 * Holds caption strings, boolean display flags and a top-left coordinate pair. All fields are
 * public and mutable, and the constructor sets every one of them at once.
 */
package norritia.desktop;

public class DeskSignConfig {
	public String title;
	public String okcaption;
	public String cancelcaption;
	public String clearcaption;

	public String optionscaption;
	public String reasonforsigningcaption;
	public boolean showComments;
	public boolean showOptions;
	public boolean CommentsRqd;

	public boolean showName;
	public boolean showDeviceInfo;

	public int topleftX;
	public int topleftY;
	
	/**
	 * Takes thirteen positional arguments in field order; with five adjacent booleans, a swapped
	 * pair still compiles, so callers must keep this order.
	 */
	public DeskSignConfig(String title,String okcaption,String cancelcaption,String clearcaption,String optionscaption,String reasonforsigningcaption,
				 boolean showComments,boolean showOptions,boolean CommentsRqd,boolean showName,
				 boolean showDeviceInfo,int topleftX,int topleftY) {
		super();
		this.title=title;
		this.okcaption=okcaption;
		this.cancelcaption=cancelcaption;
		this.clearcaption=clearcaption;

		this.optionscaption=optionscaption;
		this.reasonforsigningcaption=reasonforsigningcaption;
		this.showComments=showComments;
		this.showOptions=showOptions;
		this.CommentsRqd=CommentsRqd;

		this.showName=showName;
		this.showDeviceInfo=showDeviceInfo;

		this.topleftX=topleftX;
		this.topleftY=topleftY;
	
	}

}
