package com.galravia.memflow.data

/** 默认的深度学习知识包卡片。 */
internal fun standardDeepLearningPack(): List<MemoryCard> = listOf(
    packCard(
        category = "基础",
        title = "感知机",
        cueQuestion = "感知机解决的是什么问题？",
        answer = """
            感知机是最早的线性二分类模型之一。
            
            - 输入特征会乘以权重后求和
            - 再加上偏置得到一个线性打分
            - 最后通过符号函数决定类别
            
            它能帮助我们理解“线性可分”与参数学习的基本思想。
        """.trimIndent(),
        summary = "先学会线性分类，再进入更复杂的神经网络。",
        pitfall = "感知机只能稳定处理线性可分数据，不能直接解决异或这类非线性问题。",
    ),
    packCard(
        category = "基础",
        title = "激活函数",
        cueQuestion = "为什么神经网络不能只堆线性层？",
        answer = """
            如果每一层都只有线性变换，那么多层叠加后仍然等价于一层线性变换。
            
            激活函数的作用：
            - 引入非线性表达能力
            - 让网络可以拟合更复杂的决策边界
            - 常见选择有 ReLU、GELU、Sigmoid、Tanh
        """.trimIndent(),
        summary = "激活函数负责给网络“弯曲空间”的能力。",
        pitfall = "不要把激活函数当成装饰；没有它，多层网络的表达能力会大幅退化。",
    ),
    packCard(
        category = "训练",
        title = "反向传播",
        cueQuestion = "反向传播到底在做什么？",
        answer = """
            反向传播利用链式法则，计算损失函数对每一层参数的梯度。
            
            过程可以概括为：
            - 先前向计算出预测值和损失
            - 再从输出层向输入层逐层回传梯度
            - 最终得到每个参数应如何更新
        """.trimIndent(),
        summary = "链式法则是反向传播的核心。",
        pitfall = "反向传播不是“反着训练一次”，它本质上是在高效求梯度。",
    ),
    packCard(
        category = "训练",
        title = "梯度下降",
        cueQuestion = "梯度下降为什么能让损失变小？",
        answer = """
            梯度指出了损失上升最快的方向，因此沿着负梯度方向更新参数，通常会让损失下降。
            
            常见公式：
            $$\\theta \\leftarrow \\theta - \\eta \\nabla_\\theta L$$
            
            其中：
            - $\\theta$ 是参数
            - $\\eta$ 是学习率
            - $\\nabla_\\theta L$ 是梯度
        """.trimIndent(),
        summary = "负梯度是局部最陡下降方向。",
        pitfall = "学习率过大容易震荡，过小则会训练很慢。",
    ),
    packCard(
        category = "训练",
        title = "AdamW",
        cueQuestion = "AdamW 和 Adam 的核心区别是什么？",
        answer = """
            AdamW 在 Adam 的基础上，把权重衰减从梯度更新里解耦出来。
            
            这样做的好处：
            - 正则化行为更稳定
            - 对 Transformer 一类模型更友好
            - 调参时学习率与权重衰减更容易分开理解
        """.trimIndent(),
        summary = "AdamW = Adam + 解耦权重衰减。",
        pitfall = "不要把 Adam 的 L2 正则和 AdamW 当成完全等价的东西。",
    ),
    packCard(
        category = "训练",
        title = "Dropout",
        cueQuestion = "Dropout 为什么能缓解过拟合？",
        answer = """
            Dropout 会在训练时随机屏蔽一部分神经元输出。
            
            这样会迫使网络：
            - 不要过度依赖某几个特征
            - 学到更稳健的表示
            - 在一定程度上接近集成学习效果
        """.trimIndent(),
        summary = "训练时随机失活，推理时用完整网络。",
        pitfall = "推理阶段通常不再随机丢弃神经元，否则输出会不稳定。",
    ),
    packCard(
        category = "训练",
        title = "BatchNorm",
        cueQuestion = "BatchNorm 主要缓解了什么训练问题？",
        answer = """
            Batch Normalization 会对一个 batch 内的激活做标准化，再学习缩放和平移参数。
            
            它常带来的效果：
            - 让训练更稳定
            - 允许使用更大的学习率
            - 一定程度上有正则化作用
        """.trimIndent(),
        summary = "先标准化，再学会如何恢复合适的分布。",
        pitfall = "小 batch 时统计量不稳定，BatchNorm 的效果可能下降。",
    ),
    packCard(
        category = "CNN",
        title = "卷积核",
        cueQuestion = "卷积核在 CNN 里负责什么？",
        answer = """
            卷积核会在输入上滑动，对局部区域做加权求和，从而提取局部模式。
            
            这使 CNN 擅长学习：
            - 边缘
            - 纹理
            - 局部结构
        """.trimIndent(),
        summary = "卷积核像一个会共享参数的局部特征探测器。",
        pitfall = "不要把卷积理解成“整张图一次全连”，它强调局部感受野和参数共享。",
    ),
    packCard(
        category = "CNN",
        title = "感受野",
        cueQuestion = "感受野为什么重要？",
        answer = """
            感受野表示某个神经元能“看到”的原始输入范围。
            
            随着网络变深，感受野通常会变大，这有助于模型结合更大范围的上下文信息。
        """.trimIndent(),
        summary = "感受野决定了模型能利用多大范围的上下文。",
        pitfall = "理论感受野变大不代表有效信息一定都被充分利用。",
    ),
    packCard(
        category = "CNN",
        title = "残差连接",
        cueQuestion = "ResNet 为什么要引入残差连接？",
        answer = """
            残差连接让网络学习“输入和输出的差值”，而不是每层都从零开始学完整映射。
            
            好处包括：
            - 缓解深层网络退化
            - 让梯度更容易传播
            - 支持构建更深的模型
        """.trimIndent(),
        summary = "跳连让深层网络更容易训练。",
        pitfall = "残差连接不是为了省略计算，而是为了优化训练路径。",
    ),
    packCard(
        category = "序列",
        title = "LSTM",
        cueQuestion = "LSTM 相比普通 RNN 强在哪里？",
        answer = """
            LSTM 通过输入门、遗忘门和输出门控制信息流，更容易保留长期依赖信息。
            
            它缓解了普通 RNN 常见的：
            - 梯度消失
            - 长距离依赖难学
        """.trimIndent(),
        summary = "门控机制帮助模型记住该记住的内容。",
        pitfall = "LSTM 不是完全没有长依赖问题，只是比普通 RNN 更稳。",
    ),
    packCard(
        category = "序列",
        title = "Seq2Seq",
        cueQuestion = "Seq2Seq 适合处理哪类任务？",
        answer = """
            Seq2Seq 适合输入和输出都是序列的任务，例如：
            - 机器翻译
            - 摘要生成
            - 对话生成
            
            它通常由编码器和解码器组成。
        """.trimIndent(),
        summary = "把一个序列映射成另一个序列。",
        pitfall = "只用固定长度向量承载全部信息时，长序列性能往往会受限。",
    ),
    packCard(
        category = "Transformer",
        title = "注意力机制",
        cueQuestion = "注意力机制解决了什么痛点？",
        answer = """
            注意力机制让模型在处理当前 token 时，动态关注输入中最相关的部分。
            
            它的优势是：
            - 不必把全部信息压进一个固定向量
            - 长距离依赖更容易建模
            - 对齐关系更直观
        """.trimIndent(),
        summary = "需要什么信息，就把权重分给谁。",
        pitfall = "注意力权重高不一定等于“真正因果重要”，解释时要谨慎。",
    ),
    packCard(
        category = "Transformer",
        title = "自注意力",
        cueQuestion = "自注意力和普通注意力有什么区别？",
        answer = """
            自注意力的 Query、Key、Value 都来自同一个序列。
            
            这样每个 token 都能和同序列中的其他 token 建立关系，用于理解上下文。
        """.trimIndent(),
        summary = "同一序列内部彼此关注，就是自注意力。",
        pitfall = "不要把自注意力理解成只看前后相邻词，它可以建立更远距离的联系。",
    ),
    packCard(
        category = "Transformer",
        title = "多头注意力",
        cueQuestion = "为什么多头注意力比单头更常用？",
        answer = """
            多头注意力会把表示拆成多个子空间，并行学习不同的关系模式。
            
            常见收益：
            - 一部分头关注句法
            - 一部分头关注位置关系
            - 一部分头关注语义相关性
        """.trimIndent(),
        summary = "多个头相当于从多个视角同时看上下文。",
        pitfall = "头数不是越多越好，过多会增加计算和参数开销。",
    ),
    packCard(
        category = "Transformer",
        title = "位置编码",
        cueQuestion = "Transformer 为什么需要位置编码？",
        answer = """
            自注意力本身对输入顺序并不敏感，所以需要额外注入位置信息。
            
            位置编码帮助模型区分：
            - 谁在前
            - 谁在后
            - 相对距离大概是多少
        """.trimIndent(),
        summary = "没有位置信息，Transformer 很难理解顺序。",
        pitfall = "只记住“有位置编码”不够，还要理解它是在补足顺序信息。",
    ),
    packCard(
        category = "生成",
        title = "VAE",
        cueQuestion = "VAE 和普通自编码器的关键差异是什么？",
        answer = """
            VAE 不直接把输入压成一个固定点，而是学习一个潜在分布。
            
            这样模型既能重建输入，也能从潜在空间采样生成新样本。
        """.trimIndent(),
        summary = "VAE 学的是分布，不只是一个压缩向量。",
        pitfall = "KL 散度项太弱或太强都会影响生成质量和表示能力。",
    ),
    packCard(
        category = "生成",
        title = "扩散模型",
        cueQuestion = "扩散模型的基本思路是什么？",
        answer = """
            扩散模型先逐步给数据加噪声，再训练模型学习反向去噪。
            
            生成时从随机噪声开始，一步步还原出图像或其他样本。
        """.trimIndent(),
        summary = "正向加噪，反向去噪。",
        pitfall = "扩散模型通常采样步数较多，速度不一定占优。",
    ),
    packCard(
        category = "大模型",
        title = "RLHF",
        cueQuestion = "RLHF 在大模型对齐中扮演什么角色？",
        answer = """
            RLHF 指“基于人类反馈的强化学习”。
            
            常见流程：
            - 先收集偏好数据
            - 训练奖励模型
            - 再用强化学习让模型更符合人类偏好
        """.trimIndent(),
        summary = "RLHF 让模型更会“按人类想要的方式回答”。",
        pitfall = "RLHF 优化的是偏好，不等于自动提升所有事实正确性。",
    ),
    packCard(
        category = "大模型",
        title = "RAG",
        cueQuestion = "RAG 为什么能减少模型“瞎编”？",
        answer = """
            RAG 会先检索外部知识，再把检索结果连同问题一起交给生成模型。
            
            这样模型回答时：
            - 有了额外上下文
            - 更容易引用最新资料
            - 可以降低纯参数记忆带来的幻觉
        """.trimIndent(),
        summary = "先查资料，再生成答案。",
        pitfall = "检索错了，生成阶段往往也会跟着错，所以召回质量非常关键。",
    ),
    packCard(
        category = "大模型",
        title = "LoRA",
        cueQuestion = "LoRA 为什么适合做大模型微调？",
        answer = """
            LoRA 通过给权重矩阵增加低秩增量，只训练少量新增参数。
            
            优势：
            - 显存占用更小
            - 训练更快
            - 便于在同一底座模型上维护多个任务适配器
        """.trimIndent(),
        summary = "少量新增参数，换来可观的微调能力。",
        pitfall = "LoRA 不是对所有任务都毫无损失，秩的选择会影响效果。",
    ),
    packCard(
        category = "大模型",
        title = "KV Cache",
        cueQuestion = "KV Cache 为什么能加速推理？",
        answer = """
            自回归生成时，历史 token 的 Key 和 Value 可以缓存起来，后续步骤直接复用。
            
            这样每生成一个新 token 时，就不必反复计算整段历史的注意力中间结果。
        """.trimIndent(),
        summary = "缓存历史注意力状态，减少重复计算。",
        pitfall = "KV Cache 会换来额外显存占用，长上下文场景尤其明显。",
    ),
)

/**
 * Builds one card of the built-in deep learning pack from six strings. The category is not kept as
 * a field of its own: it becomes the folder and the first half of tags. The title is copied
 * into three places: title, the end of tags, and sourceText after the fixed prefix "知识包：".
 * For example, category "训练" and title "AdamW" give folder "训练", tags "训练 · AdamW" and
 * sourceText "知识包：AdamW". Cards that share a category therefore land in the same folder. Two
 * cards with the same title get the same sourceText, and with the same category also the same
 * tags, so titles should stay distinct within the pack. The strings go in as given, with no
 * trimming or checks. An empty category still leaves the separator in place, giving tags like " ·
 * AdamW" and an empty folder. The answer text is used exactly as passed, so callers trim the
 * margin of their raw strings before passing them in. Changing the prefix or the " · " separator
 * changes the text stored on every card this pack builds.
 */
private fun packCard(
    category: String,
    title: String,
    cueQuestion: String,
    answer: String,
    summary: String,
    pitfall: String,
): MemoryCard = MemoryCard(
    title = title,
    cueQuestion = cueQuestion,
    answer = answer,
    summary = summary,
    pitfall = pitfall,
    sourceText = "知识包：$title",
    tags = "$category · $title",
    folder = category,
)
