/*
 * Base for XML-convertible objects. deserialize(String) parses text into an XmlDocument and passes
 * it to the overridable deserialize(XmlNode), which does nothing here. serialize only checks for
 * thread interruption, then returns null.
 */
package caldavo.devcomponent.ga_android.application;

import java.io.Serializable;

import caldavo.devcomponent.ga_android.exception.GAException;
import caldavo.devcomponent.ga_android.utility.XmlDocument;
import caldavo.devcomponent.ga_android.utility.XmlNode;

public abstract class GAObjectBase implements Serializable {
    private static final long serialVersionUID = 6042044353065526758L;
    private transient StringBuilder builder = null;

    public GAObjectBase() {
    }

    public void deserialize(XmlNode xmlNode) throws GAException {
    }

    public String serialize() throws InterruptedException {
        // Thread.interrupted clears the interrupt flag while reading it.
        if (Thread.interrupted())
            throw new InterruptedException();

        return null;
    }

    public void deserialize(String xml) throws GAException {
        XmlDocument doc = new XmlDocument(xml);
        this.deserialize(doc);
    }

    /**
     * The transient builder is null after Java deserialization and is created lazily. Each call
     * empties it, discarding earlier text.
     */
    protected StringBuilder getBuilder() {
        if (this.builder == null)
            this.builder = new StringBuilder();
        this.builder.delete(0, this.builder.length());
        return this.builder;
    }
}
