// Stand-in for DSBridge (wendu.dsbridge, not served by the registry): the reply handle given to an
// asynchronous JavaScript API method.
package wendu.dsbridge;

public interface CompletionHandler<T> {
    void complete(T retValue);

    void complete();

    void setProgressData(T value);
}
