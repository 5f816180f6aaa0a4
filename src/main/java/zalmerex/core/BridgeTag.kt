package zalmerex.core

// 标记接口
interface BridgeTag
