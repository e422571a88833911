package jp.co.zensavia.stc.ml;

/**
 * Implemented by every popup fragment. MainActivity calls updateData on the popup that is on top
 * again after the one above it was popped, since that popup gets no onResume.
 */
public interface PopupFragmentImp {
    void updateData();
}
