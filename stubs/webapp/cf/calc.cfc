<!--- Example target of CFCAdapter: service cf.calc; the ColdFusion stand-in answers for it --->
