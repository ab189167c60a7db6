-- Tarantool cache store: the space `rest` keeps stored representations under a string key.
box.cfg{listen = os.getenv('TARANTOOL_PORT') or 3301}
box.once('rest', function()
    box.schema.space.create('rest')
    box.space.rest:create_index('primary', {type = 'hash', parts = {1, 'string'}})
    box.schema.user.grant('guest', 'read,write,execute', 'universe')
end)
