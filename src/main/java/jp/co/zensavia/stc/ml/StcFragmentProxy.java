package jp.co.zensavia.stc.ml;

/**
 * Provides the list listeners used by the fragments.
 */
public interface StcFragmentProxy {
    /**
     * Fragments get their list listeners here. SettingItemFragment requires getSettingListAdapter
     * to be non-null when it resumes.
     */
    public LogListAdapter getLogListAdapter();
    public AddressListAdapter getAddressListAdapter();
    public TransferFileListAdapter getTransferFileListAdapter();
    public SettingListAdapter getSettingListAdapter();
    public SettingEncoderListAdapter getEncoderSettingListAdapter();
}
