/*
 * Identifies where an event comes from by a required, non-empty name. Equality and the hash code
 * depend on the name alone, so two sources with the same name match each other as map keys.
 */
package recorder.engine.media.video.event;

@SuppressWarnings("PublicInnerClass")
public class EventSource {

  public String name;
  public Object sender;

  public EventSource(final String name, final Object sender) {
    // A null or empty name is rejected with a NullPointerException, so name is non-null after
    // construction unless it is reassigned later.
    if (name == null || name.length() == 0) {
      throw new NullPointerException("The mEventName of EventSource cannot be empty");
    }

    this.sender = null;
    this.name = name;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (obj == null) {
      return false;
    }
    // Comparing exact classes means an instance of a subclass never equals an EventSource.
    if (EventSource.class != obj.getClass()) {
      return false;
    }

    EventSource other = (EventSource) obj;
    if (this.name == null) {
      if (other.name != null) {
        return false;
      }
    } else if (!this.name.equals(other.name)) {
      return false;
    }

    return true;
  }

  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    result = prime * result + ((this.name == null) ? 0 : this.name.hashCode());
    return result;
  }

  @Override
  public String toString() {
    return "EventSource [mName=" + this.name + ", mSender=" + this.sender + "]";
  }
}
